/*
 * Location content-type function that returns null for every item.
 */
package com.elremex.android.ui

internal object LocationsItemsNullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
