/*
 * Tests VpnManager directly, without the app state. setUp resets it, grants VPN consent through
 * ShadowVpnService, installs three labelled apps and initialises the manager. awaitVpn turns each
 * callback-based call into a returned status map or a thrown error, so tests read keys such as
 * active, connected and name. The cases cover choosing split-tunnel apps, connecting and
 * disconnecting, moving the tunnel when a better network appears, refusing malformed configs and
 * failing on an unresolvable endpoint.
 */
package com.elremex.android

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.test.core.app.ApplicationProvider
import com.elremex.android.data.awaitMain
import java.net.UnknownHostException
import org.amnezia.awg.backend.BackendException
import org.amnezia.awg.config.BadConfigException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class VpnManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        resetVpnManager()
        // VPN consent already given; the backend stand-in refuses without it.
        ShadowVpnService.setPrepareResult(null)
        install("com.example.notes", "Notes")
        install("com.example.money", "Мой Банк")
        install("ru.sberbankmobile", "Sber")
        VpnManager.initialize(context)
    }

    private fun install(packageName: String, label: String) {
        // Each app gets a package and a label, so it can be blocked either by name or by label.
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            this.packageName = packageName
            applicationInfo = ApplicationInfo().apply {
                this.packageName = packageName
                nonLocalizedLabel = label
            }
        })
    }

    @Test
    fun connectWritesIncludedApplicationsThenDisconnects() {
        awaitVpn { VpnManager.setIncludedApplications(
            listOf("com.example.notes", "com.example.money", "ru.sberbankmobile", "org.example.absent"), it) }
        // Blocked by label ("банк") and by package; a missing app stays chosen but is not routed.
        assertEquals(setOf("com.example.notes", "org.example.absent"), VpnManager.includedApplications())

        val up = awaitVpn { VpnManager.connect("My VPN #1", vpnConfig(), callback = it) }
        assertEquals(true, up["active"])
        assertEquals(true, up["connected"])
        // The tunnel name is sanitised: the spaces and the # each become an underscore, so "My VPN
        // #1" becomes "My_VPN__1".
        assertEquals("My_VPN__1", up["name"])
        assertEquals(
            setOf(context.packageName, "com.example.notes"),
            runningVpnConfig()!!.getInterface().includedApplications,
        )
        // A successful connect leaves a saved profile, while the failed connect in the last test
        // leaves none.
        assertTrue(VpnManager.hasSavedProfile())

        val down = awaitVpn { VpnManager.disconnect(it) }
        assertEquals(false, down["active"])
        assertEquals(false, down["connected"])
    }

    @Test
    fun betterNetworkMovesTheTunnel() {
        awaitVpn { VpnManager.connect("Move", vpnConfig(), callback = it) }
        // transportGeneration is read before the new network appears, so the test can wait for it
        // to grow.
        val before = vpnBackend().transportGeneration
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
        // The ethernet network is given the capabilities of a validated, unrestricted, non-VPN
        // network with internet, which makes it the better network to move to.
        listOf(
            NetworkCapabilities.NET_CAPABILITY_INTERNET,
            NetworkCapabilities.NET_CAPABILITY_NOT_VPN,
            NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED,
            NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED,
            NetworkCapabilities.NET_CAPABILITY_TRUSTED,
            NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED,
        ).forEach { shadowOf(capabilities).addCapability(it) }
        shadowOf(context.getSystemService(ConnectivityManager::class.java))
            .setNetworkCapabilities(ShadowNetwork.newInstance(77), capabilities)
        // The move happens in the background, so the test waits for the generation to rise and
        // then checks that the tunnel is still connected.
        awaitMain { vpnBackend().transportGeneration > before }
        assertEquals(true, VpnManager.status(false)["connected"])
    }

    @Test
    fun saveProfileRefusesBrokenConfig() {
        // The profile saved here must still be the current one after every refused save.
        VpnManager.saveProfile("Good", vpnConfig())
        // Each case breaks one thing: everything before the peer section dropped, an unknown key,
        // the 43-character value shortened, an address octet above 255, a non-numeric Jc, and a
        // port above 65535.
        listOf(
            "[Peer]\n" + vpnConfig().substringAfter("[Peer]"),
            vpnConfig().replace("MTU", "Mtu2"),
            vpnConfig().replace("A".repeat(43), "short"),
            vpnConfig().replace("10.8.0.2/32", "10.8.0.300/32"),
            vpnConfig().replace("Jc = 4", "Jc = four"),
            vpnConfig().replace("51820", "70000"),
        ).forEach { broken ->
            assertThrows(BadConfigException::class.java) { VpnManager.saveProfile("Broken", broken) }
        }
        assertEquals("Good", VpnManager.status(false)["name"])
    }

    @Test
    fun unresolvableEndpointFailsConnect() {
        // nowhere.invalid can never resolve, because the .invalid top-level domain is reserved, so
        // connect fails with a BackendException caused by UnknownHostException.
        val error = runCatching { awaitVpn { VpnManager.connect("Lost", vpnConfig("nowhere.invalid"), callback = it) } }
            .exceptionOrNull()
        assertTrue(error is BackendException && error.cause is UnknownHostException)
        // After the failed connect the tunnel is inactive and no profile is saved.
        assertEquals(false, VpnManager.status(false)["active"])
        assertFalse(VpnManager.hasSavedProfile())
    }
}
