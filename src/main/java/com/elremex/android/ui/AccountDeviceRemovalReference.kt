/*
 * Takes a chosen account device and passes it to the app state's removal confirmation step, as a
 * one-argument callback.
 */
package com.elremex.android.ui

import com.elremex.android.NimsyAppState
import com.elremex.android.data.AccountDevice

internal class AccountDeviceRemovalReference(private val state: NimsyAppState) : (AccountDevice) -> Unit {
    override fun invoke(device: AccountDevice) {
        state.confirmDeviceRemoval(device)
    }
}
