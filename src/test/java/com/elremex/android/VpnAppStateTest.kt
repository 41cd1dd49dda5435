/*
 * Drives the whole connect path from NimsyAppState. The test registers, waits for the first sync,
 * marks the account paid and syncs again until the selected profile is ready. It then chooses one
 * app for the tunnel, connects, checks the running tunnel and disconnects. Each state call
 * finishes asynchronously, so awaitMain waits on observable state before the next call.
 */
package com.elremex.android

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.elremex.android.data.awaitMain
import com.elremex.android.model.isReady
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService

/** Connect and disconnect from NimsyAppState through VpnManager and the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [VpnPackageManagerShadow::class])
class VpnAppStateTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun connectsSelectedServerWithChosenAppsThenDisconnects() {
        resetVpnManager()
        TestHost.install()
        // A null prepare result means VPN consent is already granted, so connecting needs no
        // permission screen.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.notes"
            requestedPermissions = arrayOf(Manifest.permission.INTERNET)
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.notes"; nonLocalizedLabel = "Notes" }
        })
        // This Android ID differs from the one TestHost sets, so the account here registers its
        // own device.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "00000000000000f4")
        val email = "vpn-${UUID.randomUUID().toString().take(8)}@nimsy.example"
        val state = NimsyAppState(context)
        state.registerWithEmail(email, "password-1")
        // The first sync runs before payment, when configs are still refused, so the second sync
        // after setPaid is the one that makes the profile ready.
        awaitMain { state.lastSyncMessage == "Серверы обновлены" }
        TestHost.setPaid(email)
        state.syncNow()
        awaitMain { !state.syncInProgress && state.selectedProfile?.isReady == true }

        state.loadApplications()
        awaitMain { state.applications.isNotEmpty() }
        state.setApplicationSelected("com.example.notes", true)
        // Runs the work queued by setApplicationSelected, so the choice is in place before
        // connect.
        drainVpnExecutor()

        state.connectSelected()
        awaitMain { !state.busy }
        assertTrue(state.message, state.status.active && state.status.connected)
        assertEquals(state.selectedProfile!!.tunnelName, state.status.tunnelName)
        // The running tunnel includes the app's own package as well as the chosen one.
        assertEquals(
            setOf(context.packageName, "com.example.notes"),
            runningVpnConfig()!!.getInterface().includedApplications,
        )
        assertTrue(VpnManager.hasSavedProfile())

        state.disconnect()
        awaitMain { !state.busy }
        assertFalse(state.status.active || state.status.connected)
        // stop is called only once the tunnel is down.
        state.stop()
    }
}
