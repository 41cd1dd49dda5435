/*
 * Bundles an auth session with its client device and client id.
 */
package com.elremex.android.data

data class AuthData(
    val session: AuthSession,
    val device: ClientDevice,
    val clientId: String,
)
