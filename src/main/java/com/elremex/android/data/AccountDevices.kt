/*
 * Formats a byte count in thousand-step units with Russian number style and no grouping, e.g. 1
 * 536 000 becomes "1,5" plus units[2]; negatives count as zero.
 */
package com.elremex.android.data

import java.text.NumberFormat
import java.util.Locale

internal fun formatTrafficBytes(bytes: Long, units: List<String>): String {
    require(units.size == 5)
    var value = bytes.coerceAtLeast(0).toDouble()
    var unitIndex = 0
    while (value >= 1_000.0 && unitIndex < units.lastIndex) {
        value /= 1_000.0
        unitIndex += 1
    }
    return NumberFormat.getNumberInstance(Locale.forLanguageTag("ru-RU")).apply {
        maximumFractionDigits = 1
        isGroupingUsed = false
    }.format(value) + " " + units[unitIndex]
}
