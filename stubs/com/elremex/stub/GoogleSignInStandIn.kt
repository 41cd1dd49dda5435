/*
 * Stand-in for the platform's credential service with Google's "Sign in with Google" provider
 * behind it, which Robolectric lacks. On Android 14 and later androidx.credentials goes through the
 * framework's CredentialManager (Context.CREDENTIAL_SERVICE); Robolectric backs that service with
 * a binder that never answers, so install() puts this ICredentialManager in its place. It answers a
 * request for a Google ID token as the chooser would once the user acts: with a Google ID token
 * credential for the device's Google account (an unsigned JWT carrying the e-mail, which the stub
 * API server's /client/auth/google accepts), with a cancellation when the user dismisses it, or
 * with a provider error when the device has no Google account. Installed by the start and the
 * tests (TestHost), never by app code.
 */
package com.elremex.stub

import android.accounts.AccountManager
import android.app.ActivityThread
import android.content.Context
import android.credentials.Credential
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.credentials.ICredentialManager
import android.credentials.IGetCredentialCallback
import android.os.Handler
import android.os.IInterface
import android.os.Looper
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.lang.reflect.Proxy
import java.time.Instant
import java.util.Base64

object GoogleSignInStandIn {
    /** What the user does in the chooser: true picks the account, false dismisses the chooser. */
    @Volatile
    var userPicksAccount = true

    /** Registers the service with Robolectric's ServiceManager; contexts made afterwards get it. */
    fun install() {
        val service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ICredentialManager::class.java)) { proxy, method, args ->
            when (method.name) {
                "executeGetCredential" -> answer(args[0] as GetCredentialRequest, args[1] as IGetCredentialCallback).let { null }
                "isServiceEnabled" -> true
                "equals" -> proxy === args[0]
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "GoogleSignInStandIn"
                else -> if (method.returnType == Boolean::class.javaPrimitiveType) false else null
            }
        }
        Class.forName("org.robolectric.shadows.ShadowServiceManager")
            .getMethod("addBinderService", String::class.java, Class::class.java, IInterface::class.java)
            .invoke(null, Context.CREDENTIAL_SERVICE, ICredentialManager::class.java, service)
    }

    // The chooser answers after the request has returned, on the main thread.
    private fun answer(request: GetCredentialRequest, callback: IGetCredentialCallback) {
        val option = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        // The device's Google account, as the host's AccountManager holds it; none is a provider error.
        val email = AccountManager.get(ActivityThread.currentApplication()).getAccountsByType("com.google").firstOrNull()?.name
        Handler(Looper.getMainLooper()).post {
            when {
                option == null || email == null ->
                    callback.onError(GetCredentialException.TYPE_NO_CREDENTIAL, "На устройстве нет аккаунта Google")
                !userPicksAccount -> callback.onError(GetCredentialException.TYPE_USER_CANCELED, "Выбор аккаунта отменён")
                else -> {
                    val audience = option.credentialRetrievalData
                        .getString("com.google.android.libraries.identity.googleid.siwg.BUNDLE_KEY_SERVER_CLIENT_ID")
                    val credential = GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken(email, audience)).build()
                    callback.onResponse(GetCredentialResponse(Credential(credential.type, credential.data)))
                }
            }
        }
    }

    private fun idToken(email: String, audience: String?): String {
        val now = Instant.now().epochSecond
        val claims = mapOf(
            "iss" to "https://accounts.google.com", "aud" to audience, "sub" to StubState.digest(email).take(21),
            "email" to email, "email_verified" to true, "iat" to now, "exp" to now + 3600,
        )
        fun part(json: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(json.toByteArray())
        return part("""{"alg":"none","typ":"JWT"}""") + "." + part(StubJson.write(claims)) + "."
    }
}
