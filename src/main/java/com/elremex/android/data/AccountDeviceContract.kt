/*
 * Parses JSON response bodies for the device list and for a device-removal operation into data
 * objects. Both parsers are stateless and throw on malformed or inconsistent input: from org.json
 * getters, from UUID parsing, or from require.
 */
package com.elremex.android.data

import java.util.UUID
import org.json.JSONObject

internal object AccountDeviceContract {
    data class ListResponse(val devices: List<AccountDevice>, val boundDeviceCount: Int)

    /**
     * Devices keep array order, and the traffic fields stay at their defaults. Each binding_id
     * passes through UUID, which checks it and rewrites it in canonical lowercase form.
     */
    fun list(body: String): ListResponse {
        val root = JSONObject(body)
        val array = root.getJSONArray("devices")
        val devices = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            AccountDevice(
                bindingId = UUID.fromString(item.getString("binding_id")).toString(),
                id = item.getLong("id"),
                name = item.getString("name"),
                platform = item.getString("platform"),
                current = item.getBoolean("is_current"),
                online = if (item.isNull("is_online")) null else item.getBoolean("is_online"),
                lastSeenAt = if (item.isNull("last_seen_at")) null else item.getString("last_seen_at")
            )
        }
        /**
         * At most one device may be current, and zero is allowed, as in an empty list.
         */
        require(devices.count(AccountDevice::current) <= 1)
        /**
         * Device ids must be unique, because any duplicate shrinks the distinct count.
         */
        require(devices.map(AccountDevice::id).distinct().size == devices.size)
        val boundDeviceCount = root.getInt("bound_device_count")
        /**
         * The reported count must match the parsed entries, so 3 devices with bound_device_count 2
         * throws.
         */
        require(boundDeviceCount == devices.size)
        return ListResponse(devices, boundDeviceCount)
    }

    fun operation(body: String): RemovalOperation {
        val root = JSONObject(body)
        // The status is validated before any other field is read.
        val status = when (root.getString("status")) {
            "pending" -> RemovalStatus.Pending
            "retrying" -> RemovalStatus.Retrying
            "completed" -> RemovalStatus.Completed
            else -> throw IllegalArgumentException("Unsupported removal status")
        }
        // A missing poll_after_seconds becomes 15, and values below 1 become 1, so 0 yields a
        // one-second wait.
        return RemovalOperation(
            id = UUID.fromString(root.getString("operation_id")).toString(),
            binding = DeviceBinding(
                root.getLong("device_id"),
                UUID.fromString(root.getString("binding_id")).toString()
            ),
            status = status,
            reauthRequired = root.getBoolean("reauth_required"),
            pollAfterSeconds = root.optLong("poll_after_seconds", 15).coerceAtLeast(1)
        )
    }
}
