/*
 * Keeps one DeviceRemovalState per owner as JSON in private SharedPreferences, under a key made
 * from a SHA-256 of the owner. Writes use commit and throw when it fails, so the controller knows
 * a Sending state was not stored. An entry that cannot be read back is dropped.
 */
package com.elremex.android.data

import android.content.Context
import com.elremex.android.accountKey
import org.json.JSONObject

internal class PreferencesRemovalStore(context: Context) : RemovalStore {
    private val preferences = context.getSharedPreferences("nimsy_device_removal", Context.MODE_PRIVATE)

    override fun load(owner: String): DeviceRemovalState? {
        val text = preferences.getString(key(owner), null) ?: return null
        return runCatching { decode(JSONObject(text)) }.getOrElse {
            preferences.edit().remove(key(owner)).commit()
            null
        }
    }

    override fun save(owner: String, state: DeviceRemovalState?) {
        val editor = preferences.edit()
        if (state == null) editor.remove(key(owner)) else editor.putString(key(owner), encode(state).toString())
        check(editor.commit()) { "Removal state was not stored" }
    }

    private fun key(owner: String): String = "removal_" + accountKey(owner)

    private fun encode(state: DeviceRemovalState): JSONObject {
        val device = state.device
        return JSONObject()
            .put("phase", state.phase.name)
            .put("failure", state.failure?.name)
            .put("retry_after_seconds", state.retryAfterSeconds)
            .put(
                "device",
                JSONObject()
                    .put("id", device.id)
                    .put("binding_id", device.bindingId)
                    .put("name", device.name)
                    .put("platform", device.platform)
                    .put("current", device.current)
                    .put("online", device.online)
                    .put("last_seen_at", device.lastSeenAt)
                    .put("traffic_bytes", device.trafficBytes)
                    .put("traffic_stale", device.trafficStale)
                    .put("traffic_complete", device.trafficComplete),
            )
            .put(
                "operation",
                state.operation?.let { operation ->
                    JSONObject()
                        .put("id", operation.id)
                        .put("device_id", operation.binding.deviceId)
                        .put("revision", operation.binding.revision)
                        .put("status", operation.status.name)
                        .put("reauth_required", operation.reauthRequired)
                        .put("poll_after_seconds", operation.pollAfterSeconds)
                },
            )
    }

    private fun decode(json: JSONObject): DeviceRemovalState {
        val device = json.getJSONObject("device")
        val operation = json.optJSONObject("operation")
        return DeviceRemovalState(
            device = AccountDevice(
                id = device.getLong("id"),
                bindingId = device.optNullableString("binding_id"),
                name = device.getString("name"),
                platform = device.getString("platform"),
                current = device.getBoolean("current"),
                online = if (device.isNull("online")) null else device.getBoolean("online"),
                lastSeenAt = device.optNullableString("last_seen_at"),
                trafficBytes = device.optLongValue("traffic_bytes"),
                trafficStale = device.optBoolean("traffic_stale"),
                trafficComplete = device.optBoolean("traffic_complete", true),
            ),
            phase = RemovalPhase.valueOf(json.getString("phase")),
            operation = operation?.let {
                RemovalOperation(
                    id = it.getString("id"),
                    binding = DeviceBinding(it.getLong("device_id"), it.getString("revision")),
                    status = RemovalStatus.valueOf(it.getString("status")),
                    reauthRequired = it.getBoolean("reauth_required"),
                    pollAfterSeconds = it.getLong("poll_after_seconds"),
                )
            },
            failure = json.optNullableString("failure")?.let(DeviceFailure::valueOf),
            retryAfterSeconds = json.optLongValue("retry_after_seconds"),
        )
    }
}
