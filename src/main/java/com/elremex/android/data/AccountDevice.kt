/*
 * Holds one account device; omitted traffic fields default to no byte count, not stale, and
 * complete.
 */
package com.elremex.android.data

data class AccountDevice(
    val id: Long,
    val bindingId: String?,
    val name: String,
    val platform: String,
    val current: Boolean,
    val online: Boolean?,
    val lastSeenAt: String?,
    val trafficBytes: Long? = null,
    val trafficStale: Boolean = false,
    val trafficComplete: Boolean = true
)
