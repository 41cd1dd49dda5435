/*
 * Calls dismissDeviceRemoval on the shared app state, packaged as a no-argument callback.
 */
package com.elremex.android.ui

import com.elremex.android.NimsyAppState

internal class AccountDismissRemovalReference(private val state: NimsyAppState) : () -> Unit {
    override fun invoke() {
        state.dismissDeviceRemoval()
    }
}
