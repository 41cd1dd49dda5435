/*
 * Holds one traffic reading: received, sent and total bytes plus optional per-device and timing
 * details.
 */
package com.elremex.android.data

data class TrafficData(
    val rxBytes: Long,
    val txBytes: Long,
    val totalBytes: Long,
    val deviceBytes: Map<Long, Long> = emptyMap(),
    val measuredAt: String? = null,
    val historyComplete: Boolean? = null,
    val period: String? = null
)
