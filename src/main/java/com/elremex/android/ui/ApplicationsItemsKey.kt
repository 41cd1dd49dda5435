/*
 * Maps a list index to the key function's string for the item there; an index outside the list
 * throws.
 */
package com.elremex.android.ui

import com.elremex.android.model.InstalledApplication

internal class ApplicationsItemsKey(
    private val key: (InstalledApplication) -> String,
    private val items: List<InstalledApplication>,
) : (Int) -> String {
    override fun invoke(index: Int): String = key(items[index])
}
