/*
 * Keeps the signed-in account session in private SharedPreferences as one encrypted JSON string,
 * and notifies VpnDiagnostics whenever the session is saved or cleared. load decrypts the string
 * and rebuilds the AuthSession, accepting only the email and google auth modes. Any unreadable or
 * unsupported entry is erased, so a bad session is never returned twice.
 */
package com.elremex.android.data

import android.content.Context
import com.elremex.android.VpnDiagnostics
import org.json.JSONObject

class SecureSessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("tuno_secure_session", Context.MODE_PRIVATE)
    private val crypto = KeystoreCrypto()

    fun save(session: AuthSession) {
        val json = JSONObject()
            .put("access_token", session.accessToken)
            .put("token_expires_at", session.tokenExpiresAt)
            .put("email", session.email)
            .put("client_status", session.clientStatus)
            .put("subscription_expires_at", session.subscriptionExpiresAt)
            .put("auth_mode", session.authMode)
        // commit writes synchronously, so the session is on disk before the account-change notice
        // goes out.
        preferences.edit().putString(KEY_SESSION, crypto.encrypt(json.toString())).commit()
        VpnDiagnostics.accountChanged(session.email)
    }

    fun load(): AuthSession? {
        val encrypted = preferences.getString(KEY_SESSION, null) ?: return null
        val session = runCatching {
            val json = JSONObject(crypto.decrypt(encrypted))
            val authMode = json.optString("auth_mode")
            // A missing auth_mode reads as an empty string and fails this check, as does any value
            // other than the two constants.
            require(authMode == AUTH_MODE_EMAIL || authMode == AUTH_MODE_GOOGLE) { "Unsupported account session" }
            AuthSession(
                accessToken = json.getString("access_token"),
                tokenExpiresAt = json.optNullableString("token_expires_at"),
                email = json.optString("email"),
                clientStatus = json.optString("client_status"),
                subscriptionExpiresAt = json.optNullableString("subscription_expires_at"),
                authMode = authMode,
            )
        }.getOrNull()
        // Clearing here also reports the account as null, so a corrupt session signs the user out.
        if (session == null) {
            clear()
            return null
        }
        return session
    }

    fun clear() {
        preferences.edit().remove(KEY_SESSION).commit()
        VpnDiagnostics.accountChanged(null)
    }

    companion object {
        const val AUTH_MODE_EMAIL = "email"
        const val AUTH_MODE_GOOGLE = "google"
        private const val KEY_SESSION = "encrypted_session"
    }
}
