/*
 * Declares the device calls the controller makes on its worker: listing, snapshotting with
 * optional traffic, starting a removal and fetching its operation.
 */
package com.elremex.android.data

internal interface AccountDevicesSource {
    @Throws(DeviceRequestException::class)
    fun list(): List<AccountDevice>

    // By default a snapshot carries only the device list, without traffic data.
    @Throws(DeviceRequestException::class)
    fun snapshot(): AccountSnapshot = AccountSnapshot(list())

    fun remove(binding: DeviceBinding): RemovalOperation

    fun operation(id: String): RemovalOperation
}
