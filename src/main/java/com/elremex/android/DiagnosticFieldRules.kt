/*
 * Decides which event fields may be journalled: only the keys the app's own events use, and only
 * scalar values (booleans, finite numbers, short strings) that cannot name a person or a host;
 * the ids of the app's own servers and peers are allowed.
 * Strings with an e-mail, URL, IP address, host name or a long opaque token are refused.
 */
package com.elremex.android

internal object DiagnosticFieldRules {
    private val keys = setOf(
        // VpnDiagnostics itself, and the tags NimsyAppState.connectSelected gives a connect
        "backend_version", "signed_in", "country_code", "server_id", "peer_id",
        // DiagnosticEvents.error and DiagnosticEvents.native
        "exception_class", "causes", "errno", "backend_reason", "stack", "native_reason",
        // VpnManager, NetworkHandover and the backend's diagnostic callback
        "generation", "stage", "reason", "rx_bytes", "tx_bytes", "handshake_age_seconds",
        // VpnNetworkMonitor
        "network_handle", "transport", "validated", "internet", "suspended", "captive_portal",
        "interface_name", "mtu", "address_count", "route_count", "ipv4", "ipv6",
        // NimsyApiClient and VpnDiagnosticUploader
        "http_status", "duration_ms", "batch_id", "count", "bytes", "delay_ms",
    )

    // Class names and stack frames are the only values that may hold dots.
    private val dotted = setOf("exception_class", "causes", "stack", "backend_version")
    private val characters = Regex("[A-Za-z0-9_$.,()<>+-]*")
    private val ipv4 = Regex("\\d{1,3}(\\.\\d{1,3}){3}")
    private val token = Regex("[A-Za-z0-9_-]{40,}")

    fun permits(key: String, value: Any?): Boolean {
        if (key !in keys) return false
        return when (value) {
            null, is Boolean, is Int, is Long, is Short, is Byte -> true
            is Double -> value.isFinite()
            is Float -> value.isFinite()
            is String -> value.length <= 512 && characters.matches(value) &&
                ('.' !in value || key in dotted) && !ipv4.containsMatchIn(value) &&
                !token.containsMatchIn(value)
            else -> false
        }
    }
}
