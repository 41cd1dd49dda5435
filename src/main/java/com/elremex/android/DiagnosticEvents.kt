/*
 * Builds diagnostic event payloads: event names are checked against a fixed list, and each field
 * is kept only if DiagnosticFieldRules.permits allows it. A throwable is reduced to class names,
 * an errno, a backend reason and a short stack string. AmneziaWG log lines are matched against
 * known phrases to give an event name and a coarse reason. The object is stateless, so calls can
 * come in any order.
 */
package com.elremex.android

import android.system.ErrnoException
import org.amnezia.awg.backend.BackendException
import org.json.JSONObject

internal object DiagnosticEvents {
    /**
     * The only event names sanitize accepts; sanitize calls require, so any other name throws
     * IllegalArgumentException instead of producing an event.
     */
    private val names = setOf(
        "process.started",
        "account.changed",
        "connection.requested",
        "connection.failed",
        "connection.invalidated",
        "connection.disconnect_requested",
        "config.accepted",
        "service.created",
        "service.started",
        "service.ready",
        "service.revoked",
        "service.destroyed",
        "network.capabilities",
        "network.links",
        "network.lost",
        "network.selected",
        "network.monitor_failed",
        "network.first_callback",
        "handover.stopped",
        "handover.changed",
        "handover.scheduled",
        "handover.started",
        "handover.completed",
        "transport.recovery_started",
        "transport.recovered",
        "transport.recovery_failed",
        "transport.stopping",
        "dns.started",
        "dns.completed",
        "dns.retry",
        "tun.establish_started",
        "tun.established",
        "tunnel.state",
        "socket.bind_started",
        "socket.bound",
        "socket.protected",
        "handshake.wait_started",
        "handshake.waiting",
        "handshake.confirmed",
        "handshake.succeeded",
        "handshake.timeout",
        "handshake.initiation_sent",
        "handshake.response_received",
        "handshake.initiation_received",
        "handshake.response_sent",
        "handshake.retry",
        "handshake.rejected",
        "handshake.cookie",
        "native.send_failed",
        "native.receive_failed",
        "native.tun_failed",
        "native.config_failed",
        "native.start_failed",
        "native.udp_ready",
        "native.started",
        "native.stopping",
        "native.stopped",
        "traffic.sample",
        "traffic.failed",
        "api.response",
        "api.failed",
        "collector.stopped",
        "collector.failed",
        "upload.started",
        "upload.probe_succeeded",
        "upload.probe_rejected",
        "upload.deferred",
        "upload.failed",
        "upload.acknowledged",
    )

    fun sanitize(event: String, values: Map<String, Any?>): JSONObject {
        // Fails fast on an unlisted name before any field is copied.
        require(event in names)
        // Pairs that permits rejects are dropped without error, so an empty or fully rejected map
        // gives an empty JSONObject.
        return JSONObject().also { output ->
            values.forEach { (key, value) ->
                if (DiagnosticFieldRules.permits(key, value)) output.put(key, value)
            }
        }
    }

    fun error(error: Throwable): Map<String, Any?> {
        // Only the first five throwables of the cause chain are inspected.
        val chain = generateSequence(error) { it.cause }.take(5).toList()
        // Takes the first ErrnoException among the five inspected throwables, so errno is null
        // when none of them is one.
        val errno = chain.filterIsInstance<ErrnoException>().firstOrNull()
        // Stores only the enum name of the reason, and only from the first BackendException found.
        val backend = chain.filterIsInstance<BackendException>().firstOrNull()?.reason?.name
        // Frames come from the top-level throwable only, not its causes; at most six frames are
        // joined and the result is cut to 512 characters. Six frames of about 100 characters each
        // make about 605 characters, so the last frame is cut partway through.
        val stack = error.stackTrace.asSequence()
            .take(6)
            .joinToString(",") { "${it.className}.${it.methodName}(${it.lineNumber})" }
            .take(512)
        // The causes list starts with the error itself: an IOException caused by an ErrnoException
        // gives "IOException,ErrnoException". Only exception_class uses the fully qualified name.
        return mapOf(
            "exception_class" to error::class.java.name,
            "causes" to chain.joinToString(",") { it::class.java.simpleName },
            "errno" to errno?.errno,
            "backend_reason" to backend,
            "stack" to stack,
        )
    }

    // Maps an AmneziaWG log line to an event name and a coarse reason, or null if it is not relevant.
    fun native(line: String): Pair<String, Map<String, Any>>? {
        // Cheap early exit for lines that do not come from AmneziaWG.
        if ("AmneziaWG/" !in line) return null

        // The first matching branch wins. A line containing both "cookie" and "Failed to send"
        // becomes handshake.cookie.
        val event = when {
            "Sending handshake initiation" in line -> "handshake.initiation_sent"
            "Received handshake response" in line -> "handshake.response_received"
            "Receiving handshake initiation" in line -> "handshake.initiation_received"
            "Sending handshake response" in line -> "handshake.response_sent"
            "Handshake for peer did not complete" in line ||
                "Handshake did not complete" in line -> "handshake.retry"
            "Invalid handshake" in line || "invalid MAC" in line || "Invalid MAC" in line ->
                "handshake.rejected"
            // Case-insensitive, unlike most checks here, and placed after the specific handshake
            // phrases so they take precedence.
            line.contains("cookie", ignoreCase = true) -> "handshake.cookie"
            "Failed to send" in line || "failed to send" in line -> "native.send_failed"
            "Failed to receive" in line || "failed to receive" in line -> "native.receive_failed"
            "CreateUnmonitoredTUNFromFD:" in line -> "native.tun_failed"
            "IpcSet:" in line -> "native.config_failed"
            "Unable to bring up device" in line -> "native.start_failed"
            "UDP bind has been updated" in line -> "native.udp_ready"
            "Device started" in line -> "native.started"
            "Device closing" in line -> "native.stopping"
            "Device closed" in line -> "native.stopped"
            else -> return null
        }
        // Also first match wins, and "closed" is tested before "address already in use" and the
        // timeout phrases. A line with both "closed" and "timed out" gives "closed", and a "Device
        // closed" line always gives "closed".
        val reason = when {
            line.contains("network is unreachable", ignoreCase = true) -> "network_unreachable"
            line.contains("no route to host", ignoreCase = true) -> "no_route"
            line.contains("permission denied", ignoreCase = true) -> "permission_denied"
            line.contains("operation not permitted", ignoreCase = true) -> "not_permitted"
            line.contains("bad file descriptor", ignoreCase = true) -> "bad_fd"
            line.contains("closed", ignoreCase = true) -> "closed"
            line.contains("address already in use", ignoreCase = true) -> "address_in_use"
            line.contains("timeout", ignoreCase = true) || line.contains("timed out", ignoreCase = true) ->
                "timeout"
            else -> "unspecified"
        }
        // Only the event name and coarse reason are returned; the log line text itself is never
        // included.
        return event to mapOf("native_reason" to reason)
    }
}
