/*
 * Moves one device removal from confirmation through sending and processing to Completed, Failed,
 * Changed or an unresolved Unknown phase. send starts the operation, poll refreshes it while it is
 * Processing, and reconcileUnknown lists devices to decide whether an uncertain send may be
 * repeated. Every source call snapshots epoch first, and invalidateSession bumps it and clears
 * state, so late results are dropped. Unauthorized errors and operations that require
 * reauthentication end the session through onSessionRevoked.
 */
package com.elremex.android.data

internal class DeviceRemovalWorkflow(
    private val source: AccountDevicesSource,
    private val onSessionRevoked: (Boolean) -> Unit,
) {
    /**
     * A session counter, compared before and after each source call to discard results that belong
     * to an ended session.
     */
    private var epoch = 0L
    var state: DeviceRemovalState? = null
        private set

    /** Restores a saved removal; a send that was in flight is treated as unknown. */
    fun restore(saved: DeviceRemovalState) {
        require(saved.phase != RemovalPhase.Confirmation)
        state = saved.copy(phase = if (saved.phase == RemovalPhase.Sending) RemovalPhase.Unknown else saved.phase)
    }

    fun confirm(device: AccountDevice) {
        val activePhases = setOf(RemovalPhase.Sending, RemovalPhase.Processing, RemovalPhase.Unknown)
        // A removal that is in flight or unresolved cannot be replaced; Confirmation, Failed,
        // Completed or Changed states are overwritten by the new confirmation.
        if (state?.phase in activePhases) return
        require(!device.bindingId.isNullOrBlank())
        state = DeviceRemovalState(device)
    }

    fun cancel() {
        if (state?.phase == RemovalPhase.Confirmation) state = null
    }

    fun invalidateSession() { epoch++; state = null }

    fun send() {
        val current = state ?: return
        // Only a fresh confirmation or a failed attempt can be sent, so repeated calls never issue
        // a second request while the removal is Sending or Processing.
        if (current.phase !in setOf(RemovalPhase.Confirmation, RemovalPhase.Failed)) return
        val sessionEpoch = epoch
        state = current.copy(phase = RemovalPhase.Sending)
        try {
            val operation = source.remove(DeviceBinding(current.device.id, requireNotNull(current.device.bindingId)))
            if (sessionEpoch == epoch) accept(current, operation)
        } catch (error: Exception) {
            if (sessionEpoch == epoch) fail(current, error)
        }
    }

    fun poll() {
        val current = state ?: return
        val operation = current.operation ?: return
        if (current.phase != RemovalPhase.Processing) return
        val sessionEpoch = epoch
        try {
            val latest = source.operation(operation.id)
            if (sessionEpoch == epoch) accept(current, latest)
        } catch (error: Exception) {
            if (sessionEpoch != epoch) return
            // Unauthorized ends the session. Other errors keep the phase at Processing and record
            // the failure and retry delay, so polling can continue.
            if ((error as? DeviceRequestException)?.reason == DeviceFailure.Unauthorized) {
                invalidateSession(); onSessionRevoked(false)
            } else {
                state = current.copy(
                    failure = (error as? DeviceRequestException)?.reason ?: DeviceFailure.Unknown,
                    retryAfterSeconds = (error as? DeviceRequestException)?.retryAfterSeconds)
            }
        }
    }

    fun reconcileUnknown() {
        val current = state ?: return
        if (current.phase != RemovalPhase.Unknown) return
        val sessionEpoch = epoch
        try {
            val devices = source.list()
            if (sessionEpoch != epoch) return
            val listed = devices.find { it.id == current.device.id }
            // Suppose device d1 was confirmed with binding b1 but is now listed with b2. It was
            // rebound, so the removal stops as Changed. A missing device or an unchanged binding
            // falls through to a resend.
            if (listed != null && listed.bindingId != current.device.bindingId) {
                state = current.copy(phase = RemovalPhase.Changed, failure = DeviceFailure.BindingChanged)
            } else {
                // Passing through Failed lets send accept the state. A non-retryable resend
                // failure then stays Failed.
                state = current.copy(phase = RemovalPhase.Failed); send()
                // A retryable resend failure keeps the removal unresolved.
                state?.takeIf { it.phase == RemovalPhase.Failed && it.failure == DeviceFailure.Retryable }
                    ?.let { state = it.copy(phase = RemovalPhase.Unknown) }
            }
        } catch (error: Exception) {
            if (sessionEpoch != epoch) return
            // A retryable listing error keeps the phase at Unknown so reconciliation can run
            // again; any other error goes through fail.
            if ((error as? DeviceRequestException)?.reason == DeviceFailure.Retryable) {
                state = current.copy(
                    failure = (error as DeviceRequestException).reason,
                    retryAfterSeconds = error.retryAfterSeconds)
            } else fail(current, error)
        }
    }

    private fun accept(original: DeviceRemovalState, operation: RemovalOperation) {
        // The operation must name exactly the device and binding that were sent. A mismatch throws
        // inside the callers' try blocks, where it is handled as an Unknown failure.
        require(operation.binding == DeviceBinding(original.device.id, original.device.bindingId!!))
        if (operation.reauthRequired) { invalidateSession(); onSessionRevoked(true); return }
        state = original.copy(
            phase = if (operation.status == RemovalStatus.Completed) RemovalPhase.Completed else RemovalPhase.Processing,
            operation = operation, failure = null, retryAfterSeconds = null)
    }

    private fun fail(original: DeviceRemovalState, error: Exception) {
        val reason = (error as? DeviceRequestException)?.reason ?: DeviceFailure.Unknown
        if (reason == DeviceFailure.Unauthorized) { invalidateSession(); onSessionRevoked(false); return }
        val phase = when (reason) {
            DeviceFailure.BindingChanged -> RemovalPhase.Changed
            // NotFound and unrecognized errors leave the outcome uncertain, so reconcileUnknown
            // decides later. A Retryable error, for example, yields Failed and can be sent again.
            DeviceFailure.NotFound, DeviceFailure.Unknown -> RemovalPhase.Unknown
            else -> RemovalPhase.Failed
        }
        state = original.copy(phase = phase, failure = reason,
            retryAfterSeconds = (error as? DeviceRequestException)?.retryAfterSeconds)
    }
}
