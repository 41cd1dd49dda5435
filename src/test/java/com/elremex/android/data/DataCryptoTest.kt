/*
 * Checks KeystoreCrypto in three ways: two encryptions of one text differ, a new instance decrypts
 * with the same keystore key, and authentication fails when one byte changes or another key alias
 * is used.
 */
package com.elremex.android.data

import android.util.Base64
import com.elremex.stub.AndroidKeyStoreStandIn
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataCryptoTest {
    @Test
    fun roundTripUsesFreshIvAndTamperingFails() {
        // The provider is registered once per JVM, so keys made by earlier tests stay available.
        AndroidKeyStoreStandIn.install()
        val text = "{\"access_token\":\"токен\"}"
        val first = KeystoreCrypto().encrypt(text)
        val second = KeystoreCrypto().encrypt(text)
        // Equal inputs giving unequal outputs shows each encryption draws a fresh IV.
        assertNotEquals(first, second)
        // A second instance finds the same keystore key.
        assertEquals(text, KeystoreCrypto().decrypt(first))
        val bytes = Base64.decode(first, Base64.NO_WRAP)
        // Flipping the lowest bit of the final decoded byte changes the sealed data, so decryption
        // must fail its tag check.
        bytes[bytes.size - 1] = (bytes[bytes.size - 1].toInt() xor 1).toByte()
        val tampered = Base64.encodeToString(bytes, Base64.NO_WRAP)
        assertThrows(AEADBadTagException::class.java) { KeystoreCrypto().decrypt(tampered) }
        // Text made under another key is refused the same way.
        assertThrows(AEADBadTagException::class.java) { KeystoreCrypto("other_key").decrypt(first) }
    }
}
