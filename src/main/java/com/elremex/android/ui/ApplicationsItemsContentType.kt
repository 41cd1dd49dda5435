/*
 * Maps a list index to whatever content type the supplied function reports for the item at that
 * position.
 */
package com.elremex.android.ui

import com.elremex.android.model.InstalledApplication

internal class ApplicationsItemsContentType(
    private val contentType: (InstalledApplication) -> Any?,
    private val items: List<InstalledApplication>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
