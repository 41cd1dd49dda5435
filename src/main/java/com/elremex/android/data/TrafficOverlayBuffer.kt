/*
 * Keeps a running estimate of total bytes by laying locally observed counter growth on top of the
 * latest server snapshot. recordCumulative turns a cumulative counter into deltas stored in
 * 10-second slices. applyServerSnapshot sets the server total and drops the slices that snapshot
 * already covers. The estimate is the server total plus the slices after the snapshot's slice. One
 * lock guards all state, and slices older than an hour are pruned on every update.
 */
package com.elremex.android.data

import java.time.Instant
import java.util.TreeMap

internal class TrafficOverlayBuffer {
    private val lock = Any()
    /**
     * Maps each slice's start time in millis to the bytes added during that slice.
     */
    private val slices = TreeMap<Long, Long>()
    private var serverTotalBytes: Long = 0L
    /**
     * Long.MIN_VALUE means no snapshot has been applied yet, so every slice counts as pending.
     */
    private var serverTimestampMillis: Long = Long.MIN_VALUE
    /**
     * Null only before the first sample or reset, and the first sample just sets the baseline.
     */
    private var lastCumulativeCounter: Long? = null

    fun reset(cumulativeCounter: Long = 0L) {
        synchronized(lock) {
            slices.clear()
            lastCumulativeCounter = cumulativeCounter.coerceAtLeast(0L)
            serverTotalBytes = 0L
            serverTimestampMillis = Long.MIN_VALUE
        }
    }

    fun recordCumulative(totalBytes: Long, observedAtMillis: Long = System.currentTimeMillis()): Long {
        return synchronized(lock) {
            val sampledTotal = totalBytes.coerceAtLeast(0L)
            val previous = lastCumulativeCounter

            when {
                previous == null -> {
                    lastCumulativeCounter = sampledTotal
                    estimatedTotalLocked()
                }
                sampledTotal < previous -> {
                    // The counter went backwards; keep the previous baseline and record nothing.
                    estimatedTotalLocked()
                }
                else -> {
                    // For example, with a previous value of 1,000 and a sample of 1,500 at 25,000
                    // ms, 500 is added to slice 20,000.
                    val delta = sampledTotal - previous
                    lastCumulativeCounter = sampledTotal
                    if (delta > 0L) {
                        val slice = floorToSlice(observedAtMillis.coerceAtLeast(0L))
                        slices[slice] = saturatingAdd(slices[slice] ?: 0L, delta)
                    }
                    pruneOlderThanHour(observedAtMillis)
                    estimatedTotalLocked()
                }
            }
        }
    }

    fun applyServerSnapshot(
        totalBytes: Long,
        measuredAt: String?,
        receivedAtMillis: Long = System.currentTimeMillis()
    ): Long {
        return synchronized(lock) {
            val parsedTimestamp = parseTimestamp(measuredAt) ?: receivedAtMillis
            // A snapshot older than the one already applied is ignored, so late responses cannot
            // roll the total back.
            if (parsedTimestamp < serverTimestampMillis) {
                estimatedTotalLocked()
            } else {
                // Repeated snapshots with the same timestamp keep the larger total, so the
                // estimate does not shrink.
                serverTotalBytes = if (parsedTimestamp == serverTimestampMillis) {
                    maxOf(serverTotalBytes, totalBytes.coerceAtLeast(0L))
                } else {
                    totalBytes.coerceAtLeast(0L)
                }
                serverTimestampMillis = parsedTimestamp
                // Removes slices up to and including the snapshot's own slice, because the server
                // total already counts them; a snapshot at 25,000 clears every key below 30,000.
                slices.headMap(firstSliceAfter(parsedTimestamp), false).clear()
                pruneOlderThanHour(receivedAtMillis)
                estimatedTotalLocked()
            }
        }
    }

    fun estimatedTotal(nowMillis: Long = System.currentTimeMillis()): Long {
        return synchronized(lock) {
            pruneOlderThanHour(nowMillis)
            estimatedTotalLocked()
        }
    }

    private fun estimatedTotalLocked(): Long {
        val firstPendingSlice = if (serverTimestampMillis == Long.MIN_VALUE) {
            Long.MIN_VALUE
        } else {
            firstSliceAfter(serverTimestampMillis)
        }
        var pendingTotal = 0L
        for (value in slices.tailMap(firstPendingSlice, true).values) {
            pendingTotal = saturatingAdd(pendingTotal, value)
        }
        return saturatingAdd(serverTotalBytes, pendingTotal)
    }

    private fun pruneOlderThanHour(nowMillis: Long) {
        // For example, at now = 3,625,000 the cutoff floors to 20,000, and earlier slices are
        // dropped.
        val oldestRetainedSlice = floorToSlice((nowMillis - RETENTION_MILLIS).coerceAtLeast(0L))
        slices.headMap(oldestRetainedSlice, false).clear()
    }

    companion object {
        const val SLICE_MILLIS = 10_000L
        private const val RETENTION_MILLIS = 60 * 60 * 1000L

        internal fun parseTimestamp(value: String?): Long? {
            // Null or blank text returns null, so applyServerSnapshot falls back to the receive
            // time.
            val text = value?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // Text that is not an ISO-8601 instant yields null instead of throwing.
            return runCatching { Instant.parse(text).toEpochMilli() }.getOrNull()
        }

        private fun floorToSlice(timestamp: Long): Long = (timestamp / SLICE_MILLIS) * SLICE_MILLIS

        /**
         * For example, 25,000 becomes 30,000, which is the start of the next slice.
         */
        private fun firstSliceAfter(timestamp: Long): Long = saturatingAdd(floorToSlice(timestamp.coerceAtLeast(0L)), SLICE_MILLIS)

        /**
         * Caps the sum at Long.MAX_VALUE instead of wrapping negative, and every operand here is
         * non-negative.
         */
        private fun saturatingAdd(left: Long, right: Long): Long =
            if (Long.MAX_VALUE - left < right) Long.MAX_VALUE else left + right
    }
}
