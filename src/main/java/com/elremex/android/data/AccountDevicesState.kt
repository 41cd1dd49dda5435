/*
 * Device-list screen state; by default it is in the Loading phase with no devices and the
 * refreshing, management and account-scope flags all off.
 */
package com.elremex.android.data

data class AccountDevicesState(
    val phase: DeviceListPhase = DeviceListPhase.Loading,
    val devices: List<AccountDevice> = emptyList(),
    val refreshing: Boolean = false,
    val managementSupported: Boolean = false,
    val accountScope: Boolean = false,
)
