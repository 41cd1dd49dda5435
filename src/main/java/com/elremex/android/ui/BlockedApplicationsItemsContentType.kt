/*
 * Looks up the item at an index and returns the content type the supplied function gives for it.
 */
package com.elremex.android.ui

import com.elremex.android.model.InstalledApplication

internal class BlockedApplicationsItemsContentType(
    private val contentType: (InstalledApplication) -> Any?,
    private val items: List<InstalledApplication>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
