package com.elremex.android

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.elremex.stub.AndroidKeyStoreStandIn
import com.elremex.stub.GoogleSignInStandIn
import com.elremex.stub.StubApiServer

/**
 * The host's parts for tests: the keystore and credential stand-ins, the stub API server and the
 * device's Android ID, which Robolectric leaves unset; VpnManager forgets the previous test's app.
 */
object TestHost {
    private var installed = false

    // Robolectric loads this object once per sandbox, and the stand-ins live in the sandbox; the
    // server is started once per JVM; settings are reset for every test.
    @Synchronized
    fun install() {
        val resolver = ApplicationProvider.getApplicationContext<Context>().contentResolver
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "a0b1c2d3e4f50617")
        resetVpnManager()
        if (installed) return
        AndroidKeyStoreStandIn.install()
        GoogleSignInStandIn.install()
        StubApiServer.start()
        installed = true
    }

    /** Makes the stub server's account paid: a purchase that only tests may make. */
    fun setPaid(email: String) {
        // The running server is the system class loader's copy (StubApiServer.start).
        val server = ClassLoader.getSystemClassLoader().loadClass(StubApiServer::class.java.name)
        val account = server.getMethod("account", String::class.java).invoke(server.getField("INSTANCE").get(null), email)!!
        account.javaClass.getMethod("setPaid", Boolean::class.javaPrimitiveType).invoke(account, true)
    }
}
