/*
 * Function object that returns null for every item, whatever its value.
 */
package com.elremex.android.ui

// Default content type for lazy list items: none.
internal object NullItemContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
