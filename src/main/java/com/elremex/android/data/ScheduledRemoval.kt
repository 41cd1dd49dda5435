/*
 * A pending removal poll timer that can be cancelled.
 */
package com.elremex.android.data

import java.util.concurrent.Future

internal fun interface ScheduledRemoval {
    fun cancel()
}

/** Cancels the scheduled task without interrupting one that already runs. */
internal class FutureScheduledRemoval(private val future: Future<*>) : ScheduledRemoval {
    override fun cancel() {
        future.cancel(false)
    }
}
