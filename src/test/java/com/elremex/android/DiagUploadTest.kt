/*
 * Runs a full diagnostic upload against the stub server. An account is registered and its session
 * saved, and the shadowed ConnectivityManager is given a VPN network whose interface is tun-diag.
 * VpnDiagnostics is then initialised with consent, an account and a session. Reporting the tunnel
 * up on tun-diag lets the queued batch be delivered, and the test polls the encrypted journal
 * until upload.acknowledged appears. DiagNetworkShadow gives that Network a working resolver, so
 * the upload can look up the server's host.
 */
package com.elremex.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import androidx.test.core.app.ApplicationProvider
import com.elremex.android.data.DATA_API
import com.elremex.android.data.DeviceIdentity
import com.elremex.android.data.KeystoreCrypto
import com.elremex.android.data.NimsyApiClient
import com.elremex.android.data.SecureSessionStore
import java.io.File
import java.net.InetAddress
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** The host's DNS for a Network: android-all asks libcore, which the JVM lacks; the JVM's resolver (hosts file) stands in. */
@Implements(Network::class)
class DiagNetworkShadow : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [DiagNetworkShadow::class])
class DiagUploadTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    private fun journal(): List<JSONObject> =
        File(context.noBackupFilesDir, "diagnostics").listFiles { f -> f.name.endsWith(".event") }.orEmpty()
            .sortedBy(File::getName)
            .map { JSONObject(KeystoreCrypto().decrypt(it.readText())).getJSONObject("event") }

    private fun journalled(): List<String> = journal().map { it.getString("event") }

    @Test
    fun batchLeavesThroughLeasedTunnelAndIsAcknowledged() {
        TestHost.install()
        val email = "diag-${UUID.randomUUID().toString().take(8)}@nimsy.example"
        val auth = NimsyApiClient(DATA_API)
            .register(email, "password-1", DeviceIdentity("00000000000000d1", "Google", "google", "Pixel 9", "15", "3.3.11"))
        // The session is saved under the same context the diagnostics code is initialised with
        // below.
        SecureSessionStore(context).save(auth.session)
        // The tunnel as the host presents it: a VPN network whose interface is tun-diag.
        val connectivity = shadowOf(context.getSystemService(ConnectivityManager::class.java))
        // The same Network object is passed to all three calls below, so they describe a single
        // network.
        val vpn = ShadowNetwork.newInstance(90)
        connectivity.addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED))
        connectivity.setNetworkCapabilities(vpn, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        })
        connectivity.setLinkProperties(vpn, LinkProperties().apply { interfaceName = "tun-diag" })

        VpnDiagnostics.initialize(context, "test")
        assertTrue(VpnDiagnostics.setConsent(true))
        VpnDiagnostics.accountChanged(email)
        // beginSession journals connection.requested with the given fields, which are read back
        // below with their values and types unchanged.
        VpnDiagnostics.beginSession(mapOf("server_id" to "de-fra-1", "peer_id" to 101L, "country_code" to "DE"))
        val requested = journal().single { it.getString("event") == "connection.requested" }
        assertEquals("de-fra-1", requested.getString("server_id"))
        assertEquals(101L, requested.getLong("peer_id"))
        // The interface reported here equals the VPN network's tun-diag, which is the equal-names
        // case delivery requires under the rules in DiagRulesTest.
        VpnDiagnostics.status(true, 1, "tun-diag")

        // Delivery happens asynchronously, so the test polls the journal every 200 ms for up to 20
        // seconds rather than waiting on a call.
        val deadline = System.currentTimeMillis() + 20_000
        while ("upload.acknowledged" !in journalled() && System.currentTimeMillis() < deadline) Thread.sleep(200)
        // The stub acknowledged the batch holding connection.requested, so it left the journal.
        assertEquals(listOf("upload.probe_succeeded", "upload.started", "upload.acknowledged"), journalled())
    }
}
