/*
 * Runs NimsyAppState's sync against the stub API server in three stages: a newly registered unpaid
 * account, the same account once marked paid, and a new state object reading the cache. Unpaid,
 * every pool server is listed but none is ready; paid, three of four get configs and the first
 * ready one is selected. The restarted state already holds the same profiles before start, and its
 * sync keeps them when the server answers 304.
 */
package com.elremex.android.data

import android.content.Context
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.elremex.android.NimsyAppState
import com.elremex.android.TestHost
import com.elremex.android.model.isReady
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** NimsyAppState's sync against the stub API server. */
@RunWith(RobolectricTestRunner::class)
class DataSyncTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun syncMergesPoolAndConfigsAndA304KeepsTheCache() {
        TestHost.install()
        // A random e-mail keeps each run's registration from meeting an existing account.
        val email = "sync-${UUID.randomUUID().toString().take(8)}@nimsy.example"
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "00000000000000e1")
        val state = NimsyAppState(context)
        state.registerWithEmail(email, "password-1")
        awaitMain { state.lastSyncMessage == "Серверы обновлены" }
        // Unpaid: the pool lists every server, configs answer 403, nothing is ready.
        assertEquals(listOf("de-fra-1", "de-ber-1", "nl-ams-1", "fi-hel-1"), state.profiles.map { it.id })
        assertFalse(state.subscriptionUsable || state.profiles.any { it.isReady })

        TestHost.setPaid(email)
        // lastSyncMessage already reads the updated text from the first sync, so this waits on
        // syncInProgress instead.
        state.syncNow()
        awaitMain { !state.syncInProgress }
        assertTrue(state.subscriptionUsable)
        // Only the fourth server, fi-hel-1, stays without a config; selection falls on the first
        // ready one, de-fra-1.
        assertEquals(listOf(true, true, true, false), state.profiles.map { it.isReady })
        assertEquals("de-fra-1", state.selectedProfile?.id)

        // A restart reads the encrypted cache; pool and configs answer 304 and the cache stays.
        val restarted = NimsyAppState(context)
        // Compared before start, so these profiles can come only from the stored cache.
        assertEquals(state.profiles, restarted.profiles)
        restarted.start()
        awaitMain { restarted.lastSyncMessage == "Серверы обновлены" }
        assertEquals(state.profiles, restarted.profiles)
        // Stopped so its sync work does not run on into later tests.
        restarted.stop()
    }
}
