/*
 * Keeps the account's device list and one device-removal workflow for the bound session, and runs
 * every change as a task on a single executor. Each bind or detach bumps a generation counter.
 * Tasks, timers and workflow callbacks capture that value and become no-ops once it moves on,
 * while sessionEnded silences everything after revocation. Work goes through execute, which
 * refreshes, drives the workflow, persists the removal and publishes a combined screen state under
 * the session key.
 */
package com.elremex.android.data

import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong

internal class AccountDevicesController(
    private val worker: Executor,
    private val schedule: (Long, () -> Unit) -> ScheduledRemoval,
    private val store: RemovalStore,
    private val publish: (String, DevicesScreenState) -> Unit,
    private val revoked: (String, Boolean) -> Unit,
    private val clock: () -> Long = System::currentTimeMillis,
) {

    companion object {
        private const val REFRESH_TTL_MS = 60_000L
    }

    private var owner = ""
    private var source: AccountDevicesSource? = null
    private var workflow: DeviceRemovalWorkflow? = null
    private var list = AccountDevicesState(accountScope = true)
    private var scheduled: ScheduledRemoval? = null
    private var lastRefresh = 0L
    /**
     * Epoch millis before which submit will not resend; afterOperation sets it from the server's
     * retry-after.
     */
    private var retryNotBefore = 0L
    /**
     * Counts consecutive polls that ended with a failure and drives the backoff in planPoll; a
     * clean poll or a new bind resets it.
     */
    private var retries = 0
    /**
     * Set on revocation or an unauthorized response; execute and emit ignore everything until the
     * next bind clears it.
     */
    private var sessionEnded = false
    private val generation = AtomicLong()

    /**
     * Written on the caller's thread and read inside worker tasks, hence volatile.
     */
    @Volatile
    private var key: String? = null

    fun bind(owner: String, sessionKey: String, source: AccountDevicesSource) {
        // Rebinding the same session keeps all state and refreshes only when the list is stale.
        if (key == sessionKey) {
            refresh(force = false)
            return
        }
        key = sessionKey
        val epoch = generation.incrementAndGet()
        worker.execute {
            if (!valid(epoch)) return@execute
            scheduled?.cancel()
            this.owner = owner
            this.source = source
            list = AccountDevicesState(accountScope = true)
            lastRefresh = 0L
            retries = 0
            sessionEnded = false
            val flow = DeviceRemovalWorkflow(source) { cleanRevocation ->
                if (!valid(epoch)) return@DeviceRemovalWorkflow
                sessionEnded = true
                scheduled?.cancel()
                // Only a clean revocation clears the stored removal; a failing save is swallowed
                // so revoked is still reported.
                if (cleanRevocation) runCatching { store.save(owner, null) }
                revoked(sessionKey, cleanRevocation)
            }
            // Resume a removal that was stored for this owner.
            store.load(owner)?.let(flow::restore)
            workflow = flow
            retryNotBefore = 0L
            emit(epoch)
            refreshNow(epoch)
            if (valid(epoch) && !sessionEnded) planPoll(epoch)
        }
    }

    fun detach() {
        key = null
        // Bumping the generation at once turns queued tasks and pending timer callbacks into
        // no-ops before this cleanup runs on the worker.
        generation.incrementAndGet()
        worker.execute {
            scheduled?.cancel()
            workflow = null
            source = null
        }
    }

    private fun execute(action: (Long) -> Unit) {
        // The generation is read on the calling thread, so a bind or detach made after this call
        // discards the action.
        val epoch = generation.get()
        worker.execute {
            if (valid(epoch) && key != null && !sessionEnded) action(epoch)
        }
    }

    private fun valid(epoch: Long): Boolean = epoch == generation.get()

    private fun emit(epoch: Long) {
        if (!valid(epoch) || sessionEnded) return
        val current = key ?: return
        publish(current, DevicesScreenState(list, workflow?.state))
    }

    fun refresh(force: Boolean = true) {
        execute { epoch ->
            if (!force) {
                val elapsed = clock() - lastRefresh
                // Runs only when elapsed falls outside 0 until 60 000 ms. With lastRefresh 100
                // 000, a clock of 130 000 skips and 160 000 runs, and a clock that moved backwards
                // gives a negative value that also runs.
                if (elapsed !in 0L until REFRESH_TTL_MS) refreshNow(epoch)
            } else {
                refreshNow(epoch)
            }
        }
    }

    private fun refreshNow(epoch: Long) {
        list = list.copy(refreshing = true)
        emit(epoch)
        try {
            val snapshot = requireNotNull(source).snapshot()
            if (!valid(epoch)) return
            // Devices are matched by id plus binding id, with a missing binding id taken as empty,
            // so when traffic is missing a rebound device keeps no old total.
            val previousByDevice = list.devices.associateBy { DeviceBinding(it.id, it.bindingId.orEmpty()) }
            val traffic = snapshot.traffic
            list = AccountDevicesState(
                phase = DeviceListPhase.Ready,
                devices = snapshot.devices.map { device ->
                    val previous = previousByDevice[DeviceBinding(device.id, device.bindingId.orEmpty())]
                    device.copy(
                        // Without fresh traffic data the previous total is kept but marked unavailable.
                        trafficBytes = if (traffic != null) traffic.deviceBytes[device.id] else previous?.trafficBytes,
                        trafficStale = traffic == null,
                        trafficComplete = traffic?.historyComplete ?: previous?.trafficComplete ?: false,
                    )
                },
                managementSupported = true,
                accountScope = true,
            )
        } catch (error: Exception) {
            if (!valid(epoch)) return
            val deviceError = error as? DeviceRequestException
            // Unauthorized ends the session without touching the list or lastRefresh, and the
            // revocation is reported as not clean.
            if (deviceError?.reason == DeviceFailure.Unauthorized) {
                sessionEnded = true
                scheduled?.cancel()
                key?.let { revoked(it, false) }
                return
            }
            list = list.copy(
                phase = DeviceListPhase.Failed,
                devices = list.devices.map { it.copy(trafficStale = true) },
                refreshing = false,
            )
        }
        // Also set after a failed fetch, so a non-forced retry waits out the same TTL.
        lastRefresh = clock()
        emit(epoch)
    }

    fun confirm(device: AccountDevice) {
        execute { epoch ->
            if (!list.managementSupported) return@execute
            // A device missing from the current list or carrying another binding id means the list
            // is stale, so it is refreshed instead of starting a removal.
            if (list.devices.none {
                    it.id == device.id && it.bindingId == device.bindingId
                }
            ) {
                refreshNow(epoch)
                return@execute
            }
            workflow?.confirm(device)
            emit(epoch)
        }
    }

    fun cancel() {
        execute { epoch ->
            workflow?.cancel()
            emit(epoch)
        }
    }

    fun dismissFinished() {
        execute { epoch ->
            val finished = setOf(RemovalPhase.Completed, RemovalPhase.Changed, RemovalPhase.Failed)
            val phase = workflow?.state?.phase ?: return@execute
            if (phase !in finished) return@execute
            // A fresh workflow for the next removal; its callback reports revocation under the key
            // current when it fires and, like the bind's, clears the stored removal when clean. The
            // finished removal is cleared from the store just below.
            workflow = DeviceRemovalWorkflow(requireNotNull(source)) { cleanRevocation ->
                if (!valid(epoch)) return@DeviceRemovalWorkflow
                sessionEnded = true
                scheduled?.cancel()
                if (cleanRevocation) runCatching { store.save(owner, null) }
                key?.let { revoked(it, cleanRevocation) }
            }
            store.save(owner, null)
            emit(epoch)
        }
    }

    fun submit() {
        execute { epoch ->
            val flow = workflow ?: return@execute
            val state = flow.state ?: return@execute
            if (state.phase !in setOf(RemovalPhase.Confirmation, RemovalPhase.Failed)) return@execute
            // Forbidden and InvalidRequest are final. Any other failure, or none, is sent only
            // once retryNotBefore has passed, and otherwise the call does nothing.
            val retryable = state.failure == null || state.failure !in setOf(
                DeviceFailure.Forbidden,
                DeviceFailure.InvalidRequest,
            )
            if (retryable && clock() >= retryNotBefore) {
                try {
                    // Sending is stored before the request so a later bind can restore an
                    // interrupted removal. If storing fails, nothing is sent and a retryable
                    // failure is shown.
                    store.save(owner, state.copy(phase = RemovalPhase.Sending))
                } catch (_: Exception) {
                    flow.restore(state.copy(phase = RemovalPhase.Failed, failure = DeviceFailure.Retryable))
                    emit(epoch)
                    return@execute
                }
                key?.let { publish(it, DevicesScreenState(list, state.copy(phase = RemovalPhase.Sending))) }
                flow.send()
                if (valid(epoch) && !sessionEnded) afterOperation(epoch)
            }
        }
    }

    private fun afterOperation(epoch: Long) {
        val current = workflow?.state
        // Finished removals are cleared from the store; anything else is kept for resumption.
        runCatching {
            store.save(
                owner,
                current.takeIf { it?.phase != RemovalPhase.Completed && it?.phase != RemovalPhase.Changed },
            )
        }
        // Retry-after is clamped to 0 to 86 400 s: 120 s gives clock plus 120 000 ms, and a
        // missing value allows an immediate resend.
        retryNotBefore = clock() + (current?.retryAfterSeconds ?: 0L).coerceIn(
            0L,
            86_400L,
        ) * 1000L
        emit(epoch)
        if (
            current?.phase in setOf(
                RemovalPhase.Processing,
                RemovalPhase.Completed,
                RemovalPhase.Changed,
                RemovalPhase.Unknown,
            )
        ) {
            refreshNow(epoch)
        }
        if (valid(epoch) && !sessionEnded) planPoll(epoch)
    }

    private fun planPoll(epoch: Long) {
        scheduled?.cancel()
        scheduled = null
        val current = workflow?.state ?: return
        if (current.phase !in setOf(RemovalPhase.Processing, RemovalPhase.Unknown, RemovalPhase.Sending)) return
        val rejected = current.failure != null
        // Exponential backoff while the last attempt failed, capped at one hour.
        val backoff = if (rejected) {
            (15L shl retries.coerceAtMost(8)).coerceAtMost(3_600L)
        } else {
            15L
        }
        // The largest of poll-after (default 15), retry-after and backoff wins. Poll-after 10,
        // retry-after 0 and two failed polls (15 shl 2 = 60) give 60 s. Eight or more failures
        // give 3 840, capped at 3 600.
        val delay = maxOf(
            current.operation?.pollAfterSeconds ?: 15L,
            maxOf(current.retryAfterSeconds ?: 0L, backoff),
        )
        scheduled = schedule(delay.coerceAtMost(Long.MAX_VALUE / 1_000L) * 1000L) {
            if (valid(epoch)) {
                execute { callbackEpoch ->
                    val operationFlow = workflow ?: return@execute
                    val state = operationFlow.state
                    // The phase is read again when the timer fires: Sending or any finished phase
                    // does nothing and plans no further poll.
                    when (state?.phase) {
                        RemovalPhase.Processing -> operationFlow.poll()
                        RemovalPhase.Unknown -> operationFlow.reconcileUnknown()
                        else -> return@execute
                    }
                    if (valid(callbackEpoch) && !sessionEnded) {
                        retries = if (operationFlow.state?.failure != null) retries + 1 else 0
                        afterOperation(callbackEpoch)
                    }
                }
            }
        }
    }
}
