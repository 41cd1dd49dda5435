/*
 * Session data; the token and subscription expiry times are nullable strings, not parsed times.
 */
package com.elremex.android.data

data class AuthSession(
    val accessToken: String,
    val tokenExpiresAt: String?,
    val email: String,
    val clientStatus: String,
    val subscriptionExpiresAt: String?,
    val authMode: String,
)
