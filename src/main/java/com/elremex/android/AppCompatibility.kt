/*
 * Recognises this app by its label, so the split-tunnelling list leaves out other copies of it.
 */
package com.elremex.android

object AppCompatibility {
    /** The app's own label, as app_name. */
    private const val OWN_LABEL = "Nimsy"

    fun isOwnAppLabel(label: String): Boolean = label.trim().equals(OWN_LABEL, ignoreCase = true)
}
