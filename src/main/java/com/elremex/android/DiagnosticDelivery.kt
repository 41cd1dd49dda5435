/*
 * The upload decisions VpnDiagnosticUploader takes: which network a batch may leave through, when
 * the service has acknowledged a batch, and how long to wait before the next attempt.
 */
package com.elremex.android

import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import org.json.JSONObject

internal object DiagnosticDelivery {
    /** The network still carries the current lease, is a VPN and its interface is the leased tunnel. */
    fun matches(isCurrentLease: Boolean, isVpn: Boolean, tun: String, interfaceName: String?): Boolean =
        isCurrentLease && isVpn && tun.isNotEmpty() && interfaceName == tun

    /** A 2xx whose body names this batch (`batch_id`) and accepts all its events (`accepted`). */
    fun acknowledged(code: Int, body: JSONObject, batch: DiagnosticJournal.Batch): Boolean =
        code in 200..299 && body.optString("batch_id") == batch.id &&
            body.optInt("accepted", -1) == batch.count

    /**
     * Retry-After in seconds or as an HTTP date, capped at a day; without one, a default by status:
     * 429 five minutes, 5xx two minutes, 401/403 an hour, anything else a minute.
     */
    fun retrySeconds(code: Int, retryAfter: String?, now: Long = System.currentTimeMillis()): Long {
        val value = retryAfter?.trim().orEmpty()
        val hinted = value.toLongOrNull() ?: runCatching {
            val at = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli()
            (at - now + 999) / 1_000
        }.getOrNull()
        if (hinted != null) return hinted.coerceIn(0L, 86_400L)
        return when (code) {
            429 -> 300L
            in 500..599 -> 120L
            401, 403 -> 3_600L
            else -> 60L
        }
    }
}
