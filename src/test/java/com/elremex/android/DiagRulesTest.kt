/*
 * Unit-tests the diagnostic rules as pure functions, with no Android runtime. The first test
 * covers which field keys and values may be recorded and what sanitize keeps. The second covers
 * when delivery matches the tunnel, when a reply acknowledges a batch, and how many seconds to
 * wait before retrying after each HTTP error.
 */
package com.elremex.android

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class DiagRulesTest {
    @Test
    fun permitsOnlyKnownKeysWithAnonymousScalars() {
        // Only known keys with short scalar values pass; values that look like an e-mail, a host
        // name or an IP address are refused, as are 48-character strings and lists.
        assertTrue(DiagnosticFieldRules.permits("http_status", 503))
        assertTrue(DiagnosticFieldRules.permits("exception_class", "java.io.IOException"))
        assertFalse(DiagnosticFieldRules.permits("email", "nobody"))
        assertFalse(DiagnosticFieldRules.permits("reason", "user@example.com"))
        assertFalse(DiagnosticFieldRules.permits("reason", "vpn-api.example"))
        assertFalse(DiagnosticFieldRules.permits("stack", "Socket(10.0.0.1)"))
        assertFalse(DiagnosticFieldRules.permits("stage", "a".repeat(48)))
        assertFalse(DiagnosticFieldRules.permits("count", listOf(1)))
        // sanitize drops the unknown token key and keeps stage, so the event serialises with stage
        // alone.
        val event = DiagnosticEvents.sanitize("api.failed", mapOf("stage" to "config", "token" to "x"))
        assertEquals("{\"stage\":\"config\"}", event.toString())
    }

    @Test
    fun deliveryRules() {
        // matches requires both flags true and the two interface names equal; any one mismatch
        // refuses delivery.
        assertTrue(DiagnosticDelivery.matches(true, true, "tun0", "tun0"))
        assertFalse(DiagnosticDelivery.matches(true, true, "tun0", "wlan0"))
        assertFalse(DiagnosticDelivery.matches(true, false, "tun0", "tun0"))
        assertFalse(DiagnosticDelivery.matches(false, true, "tun0", "tun0"))

        val batch = DiagnosticJournal.Batch("b1", "{}", 3, listOf("1.event"))
        val ack = JSONObject().put("batch_id", "b1").put("accepted", 3)
        // An acknowledgement needs a success status, the same batch id and an accepted count equal
        // to the batch's 3 events; a wrong status, count or id each fails.
        assertTrue(DiagnosticDelivery.acknowledged(202, ack, batch))
        assertFalse(DiagnosticDelivery.acknowledged(500, ack, batch))
        assertFalse(DiagnosticDelivery.acknowledged(200, JSONObject(ack.toString()).put("accepted", 2), batch))
        assertFalse(DiagnosticDelivery.acknowledged(200, JSONObject(ack.toString()).put("batch_id", "b2"), batch))

        // A numeric Retry-After is trimmed and capped at 86,400 seconds.
        assertEquals(42L, DiagnosticDelivery.retrySeconds(503, " 42 "))
        assertEquals(86_400L, DiagnosticDelivery.retrySeconds(503, "9999999"))
        val now = 1_700_000_000_000L // Tue, 14 Nov 2023 22:13:20 GMT
        // A date header is measured from now: 100 seconds ahead gives 100, and a moment already
        // past gives 0, never a negative wait.
        assertEquals(100L, DiagnosticDelivery.retrySeconds(503, "Tue, 14 Nov 2023 22:15:00 GMT", now))
        assertEquals(0L, DiagnosticDelivery.retrySeconds(503, "Tue, 14 Nov 2023 22:00:00 GMT", now))
        // Without a usable header each status gets its own default wait: 300 for 429, 120 for 502,
        // 3,600 for 401 and 60 for 400.
        assertEquals(300L, DiagnosticDelivery.retrySeconds(429, null))
        assertEquals(120L, DiagnosticDelivery.retrySeconds(502, "soon"))
        assertEquals(3_600L, DiagnosticDelivery.retrySeconds(401, null))
        assertEquals(60L, DiagnosticDelivery.retrySeconds(400, null))
    }
}
