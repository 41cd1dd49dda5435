/*
 * Immutable holder for one subscription snapshot: status flags, plan and device limits, and byte
 * counts for traffic used, limit and remaining.
 */
package com.elremex.android.data

data class SubscriptionData(
    val status: String,
    val usable: Boolean,
    val startsAt: String?,
    val expiresAt: String?,
    val daysRemaining: Int?,
    val planName: String?,
    val deviceLimit: Int?,
    val unlimited: Boolean,
    val trafficUsedBytes: Long,
    val trafficUpdatedAt: String?,
    val trafficLimitBytes: Long?,
    val trafficRemainingBytes: Long?,
)
