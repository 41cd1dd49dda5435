/*
 * Boolean callback that drops every value, so selection never changes.
 */
package com.elremex.android.ui

internal object ApplicationSelectionNoOp : (Boolean) -> Unit {
    override fun invoke(selected: Boolean) {
        // Selection changes are ignored.
    }
}
