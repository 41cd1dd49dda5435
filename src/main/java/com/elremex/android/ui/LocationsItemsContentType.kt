/*
 * Maps a list index to the content type the supplied function reports for the profile at that
 * position.
 */
package com.elremex.android.ui

import com.elremex.android.model.VpnProfile

internal class LocationsItemsContentType(
    private val contentType: (VpnProfile) -> Any?,
    private val items: List<VpnProfile>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
