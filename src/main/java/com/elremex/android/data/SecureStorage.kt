/*
 * JSON helpers that read absent or JSON-null keys, and blank strings, as Kotlin null.
 */
package com.elremex.android.data

import org.json.JSONObject

internal fun JSONObject.optNullableString(key: String): String? =
    if (isNull(key)) null else optString(key).ifBlank { null }

internal fun JSONObject.optNullableInt(key: String): Int? =
    if (has(key) && !isNull(key)) optInt(key) else null
