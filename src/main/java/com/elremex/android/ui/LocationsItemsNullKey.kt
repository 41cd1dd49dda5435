/*
 * Location key function that returns null for every item.
 */
package com.elremex.android.ui

internal object LocationsItemsNullKey : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
