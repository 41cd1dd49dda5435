/*
 * Checks the diagnostics journal kept on disk. Events are stored only with consent, and each
 * encrypted file holds a 64-character account scope and a sanitised event. Changing the account or
 * withdrawing consent clears what was queued. journalled lists the .event files sorted by name and
 * decrypts each with KeystoreCrypto, which needs AndroidKeyStoreStandIn installed first.
 */
package com.elremex.android

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elremex.android.data.KeystoreCrypto
import com.elremex.stub.AndroidKeyStoreStandIn
import java.io.File
import java.io.IOException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiagJournalTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    // Each queued event as (scope, event), decrypted the way the journal stores it.
    private fun journalled(): List<Pair<String, JSONObject>> =
        File(context.noBackupFilesDir, "diagnostics").listFiles { f -> f.name.endsWith(".event") }.orEmpty()
            .sortedBy(File::getName)
            .map { JSONObject(KeystoreCrypto().decrypt(it.readText())) }
            .map { it.getString("scope") to it.getJSONObject("event") }

    @Test
    fun consentGatesJournalAndAccountScopesIt() {
        // Installed before anything is journalled, since both writing and the KeystoreCrypto reads
        // in journalled depend on the keystore.
        AndroidKeyStoreStandIn.install()
        VpnDiagnostics.initialize(context, "test")
        assertFalse(VpnDiagnostics.consent)
        VpnDiagnostics.event("service.created")
        // Without consent, the event is dropped rather than queued.
        assertTrue(journalled().isEmpty())

        assertTrue(VpnDiagnostics.setConsent(true))
        // The leading space and the upper case are normalised, so the scope equals the one
        // computed from the trimmed lower-case address.
        VpnDiagnostics.accountChanged(" Alice@Example.com")
        val alice = VpnDiagnostics.accountScope("alice@example.com")
        assertEquals(64, alice.length)
        // The email field and the host name in the exception message must not reach the journal;
        // only the exception's class name is kept.
        VpnDiagnostics.event("api.failed", mapOf("stage" to "config", "email" to "alice@example.com"),
            IOException("vpn-api.example unreachable"))
        val failed = journalled().last()
        assertEquals(alice, failed.first)
        assertEquals("api.failed", failed.second.getString("event"))
        assertEquals("java.io.IOException", failed.second.getString("exception_class"))
        assertFalse(failed.second.has("email"))
        assertFalse(failed.second.toString().contains("alice") || failed.second.toString().contains("vpn-api"))

        VpnDiagnostics.accountChanged("bob@example.com")
        val bob = VpnDiagnostics.accountScope("bob@example.com")
        // After the account changes, the journal holds only the account.changed event under the
        // new scope, and the previous account's events are gone.
        assertEquals(listOf(bob to "account.changed"), journalled().map { it.first to it.second.getString("event") })

        assertTrue(VpnDiagnostics.setConsent(false))
        // Withdrawing consent deletes the queue, and later events are again dropped.
        assertTrue(journalled().isEmpty())
        VpnDiagnostics.event("service.created")
        assertTrue(journalled().isEmpty())
    }
}
