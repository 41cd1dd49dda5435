/*
 * A client device; it is offline by default and has no last-seen time unless one is given.
 */
package com.elremex.android.data

data class ClientDevice(
    val id: Long,
    val slot: Int,
    val name: String,
    val platform: String,
    val isOnline: Boolean = false,
    val lastSeenAt: String? = null,
)
