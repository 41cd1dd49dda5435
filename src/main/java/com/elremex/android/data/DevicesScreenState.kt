/*
 * Combines device list state, which starts as loading, with an optional removal.
 */
package com.elremex.android.data

data class DevicesScreenState(
    val list: AccountDevicesState = AccountDevicesState(refreshing = true),
    val removal: DeviceRemovalState? = null,
)
