/*
 * A server-side device removal: its id, the device binding it removes, its status, whether the
 * session must sign in again, and how long to wait before the next poll.
 */
package com.elremex.android.data

data class RemovalOperation(
    val id: String,
    val binding: DeviceBinding,
    val status: RemovalStatus,
    val reauthRequired: Boolean,
    val pollAfterSeconds: Long,
)
