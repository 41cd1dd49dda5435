package com.elremex.android

import android.content.Context
import android.provider.Settings
import androidx.credentials.CredentialManager
import androidx.credentials.GetCredentialRequest
import androidx.test.core.app.ApplicationProvider
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class ApiDebugTest {
    @Test
    fun debug() {
        TestHost.install()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        println("ANDROID_ID=" + Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID))
        println("service=" + ctx.getSystemService(Context.CREDENTIAL_SERVICE))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("act service=" + activity.getSystemService(Context.CREDENTIAL_SERVICE))
        val m = MainActivity::class.java.getDeclaredMethod("signInWithGoogle").apply { isAccessible = true }
        m.invoke(activity)
        val state = MainActivity::class.java.getDeclaredField("appState").apply { isAccessible = true }.get(activity) as NimsyAppState
        repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        println("auth=" + state.authenticated + " msg=" + state.message + " email=" + state.accountEmail + " busy=" + state.authBusy)
    }
}
