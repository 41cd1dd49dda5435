/*
 * Describes one VPN server profile and derives readiness and a display status from its
 * availability, config status and config text.
 */
package com.elremex.android.model

data class VpnProfile(
    val id: String,
    val tunnelName: String,
    val country: String,
    val city: String,
    val flag: String,
    val countryCode: String,
    val peerId: Long,
    val availability: String,
    val configStatus: String,
    val configUpdatedAt: String?,
    val config: String?,
    val channelLevel: Int? = null,
)

/**
 * Ready needs availability exactly "active" and a config that is neither null nor blank.
 */
val VpnProfile.isReady: Boolean
    get() = availability == "active" && !config.isNullOrBlank()

val VpnProfile.statusLabel: String
    get() = when {
        // Checks run in order: an active profile with a blank config and configStatus
        // "provisioning" falls through to the second label.
        isReady -> "Доступен"
        configStatus == "provisioning" -> "Подготовка"
        availability == "unavailable" -> "Недоступен"
        else -> "Нет конфига"
    }
