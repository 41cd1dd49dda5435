/*
 * Content-type function that returns null for every item given.
 */
package com.elremex.android.ui

internal object BlockedApplicationsItemsNullContentType : (Any) -> Nothing? {
    override fun invoke(item: Any): Nothing? = null
}
