package com.elremex.android;

public final class R {
  private R() {}
  public static final class array {
    private array() {}
    public static int traffic_units = 0x7f030005;
  }
  public static final class color {
    private color() {}
    public static int nimsy_launcher_background = 0x7f06004d;
  }
  public static final class drawable {
    private drawable() {}
    public static int ic_google = 0x7f08007e;
    public static int ic_nav_account = 0x7f08007f;
    public static int ic_nav_home = 0x7f080080;
    public static int ic_nav_locations = 0x7f080081;
    public static int ic_nav_settings = 0x7f080082;
    public static int ic_nimsy_launcher = 0x7f080083;
    public static int ic_nimsy_wing = 0x7f080084;
    public static int ic_vpn_tile = 0x7f080085;
    public static int launch_background = 0x7f080086;
  }
  public static final class mipmap {
    private mipmap() {}
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_nimsy_launcher = 0x7f0d0001;
  }
  public static final class string {
    private string() {}
    public static int app_name = 0x7f0e0020;
    public static int devices_activity_unknown = 0x7f0e0040;
    public static int devices_cancel = 0x7f0e0041;
    public static int devices_changed = 0x7f0e0042;
    public static int devices_close = 0x7f0e0043;
    public static int devices_count_unknown = 0x7f0e0044;
    public static int devices_current = 0x7f0e0045;
    public static int devices_current_removed = 0x7f0e0046;
    public static int devices_delete = 0x7f0e0047;
    public static int devices_delete_current = 0x7f0e0048;
    public static int devices_delete_current_detail = 0x7f0e0049;
    public static int devices_delete_current_title = 0x7f0e004a;
    public static int devices_delete_detail = 0x7f0e004b;
    public static int devices_delete_failed = 0x7f0e004c;
    public static int devices_delete_forbidden = 0x7f0e004d;
    public static int devices_delete_invalid = 0x7f0e004e;
    public static int devices_delete_label = 0x7f0e004f;
    public static int devices_delete_title = 0x7f0e0050;
    public static int devices_deleting = 0x7f0e0051;
    public static int devices_empty = 0x7f0e0052;
    public static int devices_empty_detail = 0x7f0e0053;
    public static int devices_error = 0x7f0e0054;
    public static int devices_last_seen = 0x7f0e0055;
    public static int devices_loading = 0x7f0e0056;
    public static int devices_online = 0x7f0e0057;
    public static int devices_platform_computer = 0x7f0e0058;
    public static int devices_platform_phone = 0x7f0e0059;
    public static int devices_platform_tv = 0x7f0e005a;
    public static int devices_platform_unknown = 0x7f0e005b;
    public static int devices_processing = 0x7f0e005c;
    public static int devices_removed = 0x7f0e005d;
    public static int devices_retry = 0x7f0e005e;
    public static int devices_scoped = 0x7f0e005f;
    public static int devices_session_expired = 0x7f0e0060;
    public static int devices_title = 0x7f0e0061;
    public static int devices_traffic = 0x7f0e0062;
    public static int devices_traffic_missing = 0x7f0e0063;
    public static int devices_traffic_partial = 0x7f0e0064;
    public static int devices_traffic_stale = 0x7f0e0065;
    public static int devices_unknown = 0x7f0e0066;
    public static int devices_unsupported = 0x7f0e0067;
    public static int diagnostics_agree = 0x7f0e0068;
    public static int diagnostics_close = 0x7f0e0069;
    public static int diagnostics_decline = 0x7f0e006a;
    public static int diagnostics_details = 0x7f0e006b;
    public static int diagnostics_disabled = 0x7f0e006c;
    public static int diagnostics_disclosure = 0x7f0e006d;
    public static int diagnostics_enabled = 0x7f0e006e;
    public static int diagnostics_save_failed = 0x7f0e006f;
    public static int diagnostics_summary = 0x7f0e0070;
    public static int diagnostics_title = 0x7f0e0071;
    public static int home_subscription_details = 0x7f0e007d;
    public static int home_subscription_devices = 0x7f0e007e;
    public static int vpn_connected = 0x7f0e00d3;
    public static int vpn_disconnected = 0x7f0e00d4;
    public static int vpn_tile_active_description = 0x7f0e00d5;
    public static int vpn_tile_inactive_description = 0x7f0e00d6;
    public static int vpn_toggle_failed = 0x7f0e00d7;
  }
  public static final class style {
    private style() {}
    public static int Theme_Nimsy = 0x7f0f010f;
    public static int Theme_Nimsy_Tile = 0x7f0f0110;
  }
}
