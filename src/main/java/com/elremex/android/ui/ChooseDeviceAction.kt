/*
 * Zero-argument click handler that makes the app state choose this device by its id.
 */
package com.elremex.android.ui

import com.elremex.android.NimsyAppState
import com.elremex.android.data.ClientDevice

internal class ChooseDeviceAction(
    private val state: NimsyAppState,
    private val device: ClientDevice,
) : () -> Unit {
    override fun invoke() {
        state.chooseDevice(device.id)
    }
}
