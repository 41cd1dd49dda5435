/*
 * Uploads batches from a diagnostic journal to a remote service, and only over a VPN network whose
 * interface matches a leased tunnel. Callers set the lease through eligible and drop it through
 * invalidate, and a network callback also invalidates when the VPN network in use is lost. A
 * single scheduled thread runs flush, which checks consent, the lease, the stored session and the
 * owner scope, then probes the service for a receipt before posting one batch. Every step
 * re-checks that the lease, owner and network are unchanged. Failures push nextAttempt forward by
 * backoff or by the server's retry hint.
 */
package com.elremex.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.SystemClock
import com.elremex.android.data.SecureSessionStore
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.Proxy
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject

/** Uploads only batches proven to have reached out through the verified VPN tunnel. */
class VpnDiagnosticUploader(
    context: Context,
    private val journal: DiagnosticJournal,
    private val installation: String,
    private val app: JSONObject,
    private val scope: () -> String,
    private val consentAllowed: () -> Boolean,
) {
    companion object {
        private const val BASE = "https://telemetry.example/api/mobile/client/diagnostics/v1"
    }

    /**
     * The ticket that flush snapshots and later compares by value against the current lease; a
     * change in session, generation, tunnel or owner makes it stale.
     */
    private data class Lease(
        val session: String,
        val generation: Long,
        val tun: String,
        val owner: String,
    )

    private val sessions = SecureSessionStore(context)
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    /**
     * Only this thread runs flush, so nextAttempt, failures, batchLimit and rejectedToken are
     * written from one thread.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Runs disconnects for invalidate so the calling thread, including the network callback, does
     * not perform the teardown itself.
     */
    private val canceller: ExecutorService =
        Executors.newSingleThreadExecutor {
            Thread(it, "VpnLogCancellation").apply { isDaemon = true }
        }
    private val lock = Any()

    /**
     * These three are volatile because flush and ownNetwork read them outside the lock.
     */
    @Volatile private var lease: Lease? = null
    @Volatile private var active: HttpsURLConnection? = null
    @Volatile private var activeNetwork: Network? = null
    private var nextAttempt = 0L
    private var failures = 0
    private var batchLimit = 128
    private var rejectedToken: String? = null

    init {
        // The request drops NOT_VPN and requires VPN transport, so the callback tracks VPN
        // networks; onLost acts only on the network a request is currently using.
        connectivity.registerNetworkCallback(NetworkRequest.Builder()
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .build(), object : ConnectivityManager.NetworkCallback() {
                override fun onLost(network: Network) {
                    if (activeNetwork == network) invalidate()
                }
            })
        // The first run comes after 1 s, then 5 s after each run ends; the nextAttempt gate inside
        // flush spaces real attempts further apart.
        executor.scheduleWithFixedDelay(::flush, 1, 5, TimeUnit.SECONDS)
    }

    /**
     * Ignored without consent. Replaces the lease when any field, including the current scope,
     * differs, which makes in-flight tickets unequal and expired.
     */
    fun eligible(session: String, generation: Long, tun: String) {
        synchronized(lock) {
            if (!consentAllowed()) return
            val current = lease
            if (current == null || current.session != session || current.generation != generation ||
                current.tun != tun || current.owner != scope()
            ) {
                lease = Lease(session, generation, tun, scope())
            }
        }
    }

    /**
     * Clearing the lease and taking the connection under one lock means a concurrent request
     * either fails its lease check or gets disconnected here.
     */
    fun invalidate() {
        val previous = synchronized(lock) {
            lease = null
            active.also { active = null }
        }
        previous?.let { canceller.execute { runCatching { it.disconnect() } } }
    }

    /**
     * Returns the first network that DiagnosticDelivery.matches accepts, given whether the ticket
     * is still the lease, VPN transport, the expected tunnel and the interface name, or null.
     */
    private fun ownNetwork(ticket: Lease): Network? =
        connectivity.allNetworks.firstOrNull { network ->
            val capabilities = connectivity.getNetworkCapabilities(network)
            val properties = connectivity.getLinkProperties(network)
            DiagnosticDelivery.matches(lease == ticket,
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true,
                ticket.tun,
                properties?.interfaceName)
        }

    /**
     * Throws instead of returning, so flush's catch applies backoff whenever consent, lease, owner
     * or the route has changed.
     */
    private fun checkCurrent(ticket: Lease, network: Network, owner: String) {
        if (!consentAllowed() || lease != ticket || ticket.owner != owner || scope() != owner ||
            ownNetwork(ticket) != network
        ) throw IOException("Diagnostic VPN route expired")
    }

    private fun flush() {
        if (!consentAllowed()) return
        // This single read of the lease is the ticket that every later check compares against.
        val ticket = lease ?: return
        val now = SystemClock.elapsedRealtime()
        if (now < nextAttempt) return
        // Set before any work, so quiet returns wait 60 s; the catch block and failure overwrite
        // it.
        nextAttempt = now + 60_000L
        try {
            val network = ownNetwork(ticket) ?: return
            val session = sessions.load() ?: return
            // A token that drew a 401 is skipped until the store yields a different one.
            if (session.accessToken == rejectedToken) return
            val owner = ticket.owner
            if (owner.isEmpty() || owner != VpnDiagnostics.accountScope(session.email)) return
            val batch = journal.nextBatch(owner, installation, app, batchLimit) ?: return
            checkCurrent(ticket, network, owner)
            val probe = request(ticket, network, owner, session.accessToken, "/probe")
            if (probe.code != 200) {
                if (probe.code == 401) rejectedToken = session.accessToken
                failure(probe)
                return
            }
            val receipt = probe.body.optString("receipt")
            // The receipt is sent as a header, so it must be non-blank, at most 2048 chars, and
            // free of spaces and control chars (every char above ' ').
            if (probe.body.optInt("schema_version") != 1 || !probe.body.optBoolean("route_verified") ||
                receipt.isBlank() || receipt.length > 2048 || receipt.any { it <= ' ' } ||
                probe.body.optInt("expires_in_seconds") <= 0
            ) {
                VpnDiagnostics.event("upload.probe_rejected")
                return
            }
            VpnDiagnostics.event("upload.probe_succeeded")
            // The server's max_events is clamped to 1..128, with 128 when absent.
            val remoteLimit = probe.body.optInt("max_events", 128)
                .coerceIn(1, 128)
            val payloadBytes = batch.payload.toByteArray(Charsets.UTF_8)
            val maxBytes = probe.body.optInt("max_batch_bytes", 262_144)
            // Example: 100 events at 300,000 bytes with the default 262,144 cap gives batchLimit
            // min(128, 50) = 50; 200 events within the byte cap gives 128.
            if (batch.count > remoteLimit || payloadBytes.size > maxBytes) {
                batchLimit = minOf(remoteLimit, if (payloadBytes.size > maxBytes) {
                    (batch.count / 2).coerceAtLeast(1)
                } else remoteLimit)
                journal.repackage()
                return
            }
            checkCurrent(ticket, network, owner)
            VpnDiagnostics.event("upload.started", mapOf("batch_id" to batch.id,
                "count" to batch.count, "bytes" to payloadBytes.size))
            val response = request(ticket, network, owner, session.accessToken,
                "/batches", batch, receipt)
            checkCurrent(ticket, network, owner)
            // A success resets failures even if the journal reports nothing was acknowledged.
            if (DiagnosticDelivery.acknowledged(response.code, response.body, batch)) {
                failures = 0
                if (journal.acknowledge(batch.id, batch.count)) {
                    VpnDiagnostics.event("upload.acknowledged",
                        mapOf("batch_id" to batch.id, "count" to batch.count))
                }
            } else {
                if (response.code == 401) rejectedToken = session.accessToken
                // Example: a 413 on 9 events sets the limit to 4; single-event batches are not
                // shrunk.
                if (response.code == 413 && batch.count > 1) {
                    batchLimit = (batch.count / 2).coerceAtLeast(1)
                    journal.repackage()
                }
                failure(response)
            }
        } catch (exception: Exception) {
            // Route expiry from checkCurrent lands here too and counts toward backoff.
            nextAttempt = SystemClock.elapsedRealtime() + backoff() * 1_000L
            VpnDiagnostics.event("upload.failed", throwable = exception)
        } finally {
            // Also clears activeNetwork, so a later onLost for this network no longer invalidates.
            synchronized(lock) { active.also { active = null; activeNetwork = null } }?.disconnect()
        }
    }

    /**
     * Example: successive calls give 60, 120, 240, 480 s, then 960 capped to 900 s; failures stops
     * at 5.
     */
    private fun backoff(): Long {
        failures = (failures + 1).coerceAtMost(5)
        return (60L shl (failures - 1)).coerceAtMost(15 * 60L)
    }

    /**
     * Uses the longer of the server's retry delay and backoff, and each call raises failures.
     */
    private fun failure(response: Response) {
        val delay = maxOf(
            DiagnosticDelivery.retrySeconds(response.code, response.retryAfter), backoff())
        nextAttempt = SystemClock.elapsedRealtime() + delay * 1_000L
        VpnDiagnostics.event("upload.deferred",
            mapOf("http_status" to response.code, "delay_ms" to delay * 1_000L))
    }

    private data class Response(val code: Int, val body: JSONObject, val retryAfter: String?)

    private fun request(ticket: Lease, network: Network, owner: String, token: String,
        path: String, batch: DiagnosticJournal.Batch? = null, receipt: String? = null,
    ): Response {
        checkCurrent(ticket, network, owner)
        /**
         * Opening through the chosen Network with NO_PROXY binds the socket to that VPN network.
         */
        val connection = network.openConnection(
            URL("$BASE$path"), Proxy.NO_PROXY) as HttpsURLConnection
        synchronized(lock) {
            // Checked under the lock so the connection is published only while the ticket is still
            // the lease.
            if (!consentAllowed() || lease != ticket) {
                connection.disconnect()
                throw IOException("VPN or consent changed")
            }
            active = connection
            activeNetwork = network
        }
        try {
            // With redirects off, a redirect comes back as its own status.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.setRequestProperty("Authorization", "Bearer $token")
            if (batch != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The batch id is the idempotency key, so a resent batch carries the same key.
                connection.setRequestProperty("Idempotency-Key", batch.id)
                connection.setRequestProperty("X-VPN-Receipt", receipt)
                val bytes = batch.payload.toByteArray(Charsets.UTF_8)
                connection.setFixedLengthStreamingMode(bytes.size)
                checkCurrent(ticket, network, owner)
                connection.outputStream.use { it.write(bytes) }
            }
            checkCurrent(ticket, network, owner)
            val status = connection.responseCode
            // errorStream can be null, which yields an empty JSON object.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.use { input -> ByteArrayOutputStream().use { output ->
                val buffer = ByteArray(1_024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Stops reading once the body would pass 8,192 bytes.
                    if (output.size() + read > 8_192) throw IOException("Diagnostic response too large")
                    output.write(buffer, 0, read)
                }
                // An unparseable body becomes an empty object, so callers read opt* defaults.
                runCatching { JSONObject(output.toString(Charsets.UTF_8.name())) }.getOrDefault(JSONObject())
            } } ?: JSONObject()
            return Response(status, body, connection.getHeaderField("Retry-After"))
        } finally {
            connection.disconnect()
            // Only the in-flight sender that built this response may clear it.
            synchronized(lock) { if (active === connection) active = null }
        }
    }
}
