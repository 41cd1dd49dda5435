/*
 * Boolean callback that passes each new auto-start value on to the app state.
 */
package com.elremex.android.ui

import com.elremex.android.NimsyAppState

internal class AutoStartUpdater(private val state: NimsyAppState) : (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        state.updateAutoStart(it)
    }
}
