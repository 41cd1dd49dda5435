/*
 * An exception carrying a DeviceFailure reason and an optional retry delay in seconds.
 */
package com.elremex.android.data

class DeviceRequestException(
    val reason: DeviceFailure,
    val retryAfterSeconds: Long? = null,
) : Exception()
