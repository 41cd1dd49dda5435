/*
 * Boolean callback bound to one installed application; each call records the new selected flag
 * against that application's package name in the app state.
 */
package com.elremex.android.ui

import com.elremex.android.NimsyAppState
import com.elremex.android.model.InstalledApplication

internal class ApplicationSelectionHandler(
    private val state: NimsyAppState,
    private val application: InstalledApplication,
) : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        state.setApplicationSelected(application.packageName, selected)
    }
}
