/*
 * Looks up the item at an index and returns the string key the supplied key function gives it.
 */
package com.elremex.android.ui

import com.elremex.android.model.InstalledApplication

internal class BlockedApplicationsItemsKey(
    private val key: (InstalledApplication) -> String,
    private val items: List<InstalledApplication>,
) : (Int) -> String {
    override fun invoke(index: Int): String = key(items[index])
}
