/*
 * Draws one application row, chosen by index, with a callback that ignores selection, so the row
 * cannot change which applications are selected.
 */
package com.elremex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.elremex.android.model.InstalledApplication

internal class ApplicationsItemRowNoSelection(
    private val items: List<InstalledApplication>,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val application = items[i]
        // With no keys, remember keeps its first value, and that value is the shared singleton.
        val onSelected = remember { ApplicationSelectionNoOp }
        ApplicationRow(
            application = application,
            onSelected = onSelected,
        )
    }
}
