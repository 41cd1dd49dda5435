/*
 * A snapshot of one device removal; with only a device given, it starts at Confirmation with
 * nothing else set.
 */
package com.elremex.android.data

data class DeviceRemovalState(
    val device: AccountDevice, val phase: RemovalPhase = RemovalPhase.Confirmation,
    val operation: RemovalOperation? = null, val failure: DeviceFailure? = null,
    val retryAfterSeconds: Long? = null)
