/*
 * Snapshot of tunnel state whose defaults mean inactive, disconnected, zero traffic and no error.
 */
package com.elremex.android.model

data class VpnStatus(
    val active: Boolean = false,
    val connected: Boolean = false,
    val tunnelName: String? = null,
    val connectedAtElapsedMillis: Long? = null,
    val rxBytes: Long = 0,
    val txBytes: Long = 0,
    val totalRxBytes: Long = 0,
    val totalTxBytes: Long = 0,
    val tileAdded: Boolean = false,
    val connectionError: String? = null,
)
