/*
 * Wraps the app state's account refresh as a no-argument callback.
 */
package com.elremex.android.ui

import com.elremex.android.NimsyAppState

internal class AccountRefreshReference(private val state: NimsyAppState) : () -> Unit {
    override fun invoke() {
        state.refreshAccount()
    }
}
