/*
 * Turns a per-device content-type function into a per-index one over items; an index out of range
 * throws.
 */
package com.elremex.android.ui

import com.elremex.android.data.ClientDevice

internal class ItemContentTypeAt(
    private val contentType: (ClientDevice) -> Any?,
    private val items: List<ClientDevice>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
