/*
 * Moves the tunnel to a new underlying network. When the selected network changes, or the selected
 * network's links need a rebind, the old transport is invalidated at once and the tunnel is
 * refreshed on the new network after a short settle delay. A failed refresh is logged and retried
 * with a growing delay. After a refresh the connectivity probe is checked a few seconds later, and
 * onUnreachable runs when no handshake was confirmed on the new transport. Every scheduled action
 * carries the epoch it was scheduled in, so stop() and a newer change make it a no-op.
 */
package com.elremex.android

class NetworkHandover<T>(
    private val schedule: (Long, () -> Unit) -> () -> Unit,
    private val invalidate: () -> Unit,
    private val refresh: (T) -> Unit,
    private val onFailure: (Throwable) -> Unit,
    private val diagnostic: (String, Map<String, Any?>) -> Unit,
    private val isReachable: () -> Boolean,
    private val onUnreachable: () -> Unit,
) {
    private var running = false
    private var current: T? = null
    private var epoch = 0L
    private var pending: (() -> Unit)? = null

    @Synchronized
    fun start(initial: T?) {
        cancelPending()
        running = true
        current = initial
    }

    @Synchronized
    fun stop() {
        cancelPending()
        if (running) diagnostic("handover.stopped", emptyMap())
        running = false
        current = null
    }

    @Synchronized
    fun update(network: T?, rebind: Boolean) {
        if (!running || (network == current && !rebind)) return
        cancelPending()
        current = network
        val reason = when {
            rebind -> "rebind"
            network == null -> "lost"
            else -> "changed"
        }
        diagnostic("handover.changed", mapOf("reason" to reason))
        invalidate()
        // With no network left there is nothing to refresh on; the next network schedules it.
        if (network != null) scheduleRefresh(network, SETTLE_DELAY_MILLIS, 0)
    }

    private fun scheduleRefresh(network: T, delayMillis: Long, failures: Int) {
        val scheduledEpoch = epoch
        diagnostic("handover.scheduled", mapOf("delay_ms" to delayMillis, "count" to failures + 1))
        pending = schedule(delayMillis) { runRefresh(scheduledEpoch, network, failures) }
    }

    @Synchronized
    private fun runRefresh(scheduledEpoch: Long, network: T, failures: Int) {
        if (scheduledEpoch != epoch || !running) return
        diagnostic("handover.started", mapOf("count" to failures + 1))
        val result = runCatching { refresh(network) }
        result.exceptionOrNull()?.let { error ->
            onFailure(error)
            // 2 s, 4 s, 8 s ... up to a minute between attempts.
            val retryDelay = (RETRY_DELAY_MILLIS shl failures.coerceAtMost(5)).coerceAtMost(MAX_RETRY_DELAY_MILLIS)
            diagnostic("transport.recovery_started", mapOf("count" to failures + 2, "delay_ms" to retryDelay))
            scheduleRefresh(network, retryDelay, failures + 1)
            return
        }
        if (failures > 0) diagnostic("transport.recovered", mapOf("count" to failures + 1))
        diagnostic("handover.completed", mapOf("count" to failures + 1))
        pending = schedule(PROBE_DELAY_MILLIS) { runProbe(scheduledEpoch) }
    }

    @Synchronized
    private fun runProbe(scheduledEpoch: Long) {
        if (scheduledEpoch != epoch || !running) return
        pending = null
        if (isReachable()) {
            diagnostic("handshake.confirmed", emptyMap())
        } else {
            diagnostic("handshake.timeout", emptyMap())
            onUnreachable()
        }
    }

    private fun cancelPending() {
        epoch++
        pending?.invoke()
        pending = null
    }

    private companion object {
        const val SETTLE_DELAY_MILLIS = 1_000L
        const val RETRY_DELAY_MILLIS = 2_000L
        const val MAX_RETRY_DELAY_MILLIS = 60_000L
        const val PROBE_DELAY_MILLIS = 5_000L
    }
}
