/*
 * Describes one installed app, with PNG icon bytes and VPN-exclusion and selection flags.
 */
package com.elremex.android.model

data class InstalledApplication(
    val packageName: String,
    val label: String,
    val iconPng: ByteArray,
    val blockedFromVpn: Boolean,
    val selected: Boolean,
)
