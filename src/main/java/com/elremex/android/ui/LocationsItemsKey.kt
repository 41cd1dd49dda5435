/*
 * Maps a list index to the string key the key function gives the profile there.
 */
package com.elremex.android.ui

import com.elremex.android.model.VpnProfile

internal class LocationsItemsKey(
    private val key: (VpnProfile) -> String,
    private val items: List<VpnProfile>,
) : (Int) -> String {
    override fun invoke(index: Int): String = key(items[index])
}
