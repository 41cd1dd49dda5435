/*
 * Turns a per-device key function into a per-index one over items; an index out of range throws.
 */
package com.elremex.android.ui

import com.elremex.android.data.ClientDevice

internal class ItemKeyAt(
    private val key: (ClientDevice) -> Any,
    private val items: List<ClientDevice>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
