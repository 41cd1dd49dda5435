/*
 * Keeps unencrypted sync bookkeeping in private SharedPreferences: the device id, account key,
 * ETags and config revision, a poll interval, and a pair of traffic counters. Every setter writes
 * with apply, so later reads see the new value at once while the disk write finishes in the
 * background. Nullable settings are removed from the file rather than stored, which is how their
 * getters tell unset from set.
 */
package com.elremex.android.data

import android.content.Context
import android.content.SharedPreferences

class SyncMetadataStore(context: Context) {
    private val preferences = context.getSharedPreferences("tuno_server_sync", Context.MODE_PRIVATE)

    /**
     * contains is checked first because getLong needs a default, and a default of 0 could not be
     * told apart from a stored id of 0.
     */
    var deviceId: Long?
        get() = if (preferences.contains(KEY_DEVICE_ID)) preferences.getLong(KEY_DEVICE_ID, 0) else null
        set(value) {
            val editor = preferences.edit()
            if (value == null) editor.remove(KEY_DEVICE_ID) else editor.putLong(KEY_DEVICE_ID, value)
            editor.apply()
        }

    var accountKey: String?
        get() = preferences.getString(KEY_ACCOUNT, null)
        set(value) {
            preferences.edit().putNullableString(KEY_ACCOUNT, value).apply()
        }

    var poolEtag: String?
        get() = preferences.getString(KEY_POOL_ETAG, null)
        set(value) {
            preferences.edit().putNullableString(KEY_POOL_ETAG, value).apply()
        }

    var configsEtag: String?
        get() = preferences.getString(KEY_CONFIGS_ETAG, null)
        set(value) {
            preferences.edit().putNullableString(KEY_CONFIGS_ETAG, value).apply()
        }

    var configRevision: String?
        get() = preferences.getString(KEY_CONFIG_REVISION, null)
        set(value) {
            preferences.edit().putNullableString(KEY_CONFIG_REVISION, value).apply()
        }

    /**
     * Defaults to 300 when never set and never goes below 10 on read or write; setting 3 stores
     * 10.
     */
    var pollAfterSeconds: Long
        get() = preferences.getLong(KEY_POLL_AFTER, 300).coerceAtLeast(10)
        set(value) {
            preferences.edit().putLong(KEY_POLL_AFTER, value.coerceAtLeast(10)).apply()
        }

    var serverDeviceTrafficBytes: Long
        get() = preferences.getLong(KEY_SERVER_DEVICE_TRAFFIC, 0).coerceAtLeast(0)
        set(value) {
            preferences.edit().putLong(KEY_SERVER_DEVICE_TRAFFIC, value.coerceAtLeast(0)).apply()
        }

    /**
     * Stored next to serverDeviceTrafficBytes; both clamp negatives to 0, and clearDeviceTraffic
     * removes the two keys in one edit.
     */
    var localTrafficAtServerSync: Long
        get() = preferences.getLong(KEY_LOCAL_TRAFFIC_CHECKPOINT, 0).coerceAtLeast(0)
        set(value) {
            preferences.edit().putLong(KEY_LOCAL_TRAFFIC_CHECKPOINT, value.coerceAtLeast(0)).apply()
        }

    fun clearDeviceTraffic() {
        preferences.edit()
            .remove(KEY_SERVER_DEVICE_TRAFFIC)
            .remove(KEY_LOCAL_TRAFFIC_CHECKPOINT)
            .apply()
    }

    /**
     * Clears every key in this preferences file, including the device id, ETags and the traffic
     * pair, leaving all getters at their defaults.
     */
    fun clearSessionMetadata() {
        preferences.edit().clear().apply()
    }

    private fun SharedPreferences.Editor.putNullableString(
        key: String,
        value: String?,
    ): SharedPreferences.Editor =
        if (value == null) remove(key) else putString(key, value)

    companion object {
        private const val KEY_ACCOUNT = "account_key"
        private const val KEY_CONFIG_REVISION = "config_revision"
        private const val KEY_CONFIGS_ETAG = "configs_etag"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_LOCAL_TRAFFIC_CHECKPOINT = "local_traffic_at_server_sync"
        private const val KEY_POLL_AFTER = "poll_after_seconds"
        private const val KEY_POOL_ETAG = "pool_etag"
        private const val KEY_SERVER_DEVICE_TRAFFIC = "server_device_traffic_bytes"
    }
}
