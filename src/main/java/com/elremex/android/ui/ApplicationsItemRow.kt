/*
 * Draws one application row of a lazy list, chosen by index, and pairs that application with a
 * selection callback bound to the shared app state.
 */
package com.elremex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.elremex.android.NimsyAppState
import com.elremex.android.model.InstalledApplication

internal class ApplicationsItemRow(
    private val items: List<InstalledApplication>,
    private val state: NimsyAppState,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val application = items[i]
        // Keyed on state and application, so the same handler is reused across recompositions and
        // rebuilt only when either one changes.
        val onSelected = remember(
            state,
            application,
        ) { ApplicationSelectionHandler(state = state, application = application) }
        ApplicationRow(
            application = application,
            onSelected = onSelected,
        )
    }
}
