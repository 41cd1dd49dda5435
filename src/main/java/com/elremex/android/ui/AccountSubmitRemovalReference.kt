/*
 * Calls submitDeviceRemoval on the shared app state, packaged as a no-argument callback.
 */
package com.elremex.android.ui

import com.elremex.android.NimsyAppState

internal class AccountSubmitRemovalReference(private val state: NimsyAppState) : () -> Unit {
    override fun invoke() {
        state.submitDeviceRemoval()
    }
}
