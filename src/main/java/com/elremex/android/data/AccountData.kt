/*
 * Carries an account's email, status, optional expiry and its device list.
 */
package com.elremex.android.data

data class AccountData(
    val email: String,
    val status: String,
    val expiresAt: String?,
    val devices: List<ClientDevice>
)
