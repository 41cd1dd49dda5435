/*
 * Unit-tests the network handover logic with plain lambdas instead of Android. The scheduler
 * records each delayed action in tasks and returns a cancel that removes it, and the other
 * callbacks append to log. refreshFailures makes the next refreshes throw and reachable answers
 * the reachability check, so each test advances time by hand with runNext, which runs the oldest
 * task.
 */
package com.elremex.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class VpnNetworkTest {
    private val tasks = mutableListOf<Pair<Long, () -> Unit>>()
    private val log = mutableListOf<String>()
    private var refreshFailures = 0
    private var reachable = false

    private val handover = NetworkHandover<String>(
        { delay, action -> (delay to action).also { tasks += it }.let { task -> { tasks.remove(task); Unit } } },
        { log += "invalidate" },
        { network ->
            check(refreshFailures-- <= 0) { "no route" }
            log += "refresh $network"
        },
        { log += "failure" },
        { event, _ -> log += event },
        { reachable },
        { log += "unreachable" },
    )

    /** Runs the next scheduled action and returns the delay it was scheduled with. */
    private fun runNext(): Long = tasks.removeAt(0).let { (delay, action) -> action(); delay }

    @Test
    fun selectionPrefersHighestPriorityAndKeepsCurrentOnTie() {
        val selection = UnderlyingNetworkSelection<String>()
        // update returns the selected network: a higher priority wins, an equal one keeps the
        // current network, and a null priority removes that network, so wifi at 100 leaves cell
        // selected but wifi at 120 takes over.
        assertEquals("cell", selection.update("cell", 100))
        assertEquals("cell", selection.update("wifi", 100))
        assertEquals("wifi", selection.update("wifi", 120))
        assertEquals("cell", selection.update("wifi", null))
        assertEquals(null, selection.update("cell", null))
        assertEquals(null, selection.selected)
    }

    @Test
    fun failedRefreshIsRetriedWithGrowingDelayThenUnreachableReported() {
        refreshFailures = 2
        handover.start("cell")
        // Updating to the current network without rebind schedules nothing, while a different
        // network invalidates the tunnel and schedules exactly one refresh.
        handover.update("cell", false)
        assertTrue(tasks.isEmpty())
        handover.update("wifi", false)
        assertTrue("invalidate" in log && tasks.size == 1)
        // Two failed refreshes are followed by a success, and each attempt was scheduled with a
        // longer delay than the one before.
        val delays = List(3) { runNext() }
        assertTrue(delays[0] < delays[1] && delays[1] < delays[2])
        assertEquals(2, log.count { it == "failure" })
        assertTrue("refresh wifi" in log && "transport.recovered" in log)
        // After recovery one more check runs; with reachable false it reports unreachable and
        // schedules nothing further.
        runNext()
        assertEquals("unreachable", log.last())
        assertTrue(tasks.isEmpty())
    }

    @Test
    fun rebindRefreshesSameNetworkAndStopCancelsPending() {
        reachable = true
        handover.start("wifi")
        // With rebind true, even the current network is refreshed, and with reachable true the
        // follow-up check confirms the handshake.
        handover.update("wifi", true)
        runNext()
        runNext()
        assertTrue("refresh wifi" in log && "handshake.confirmed" in log && "unreachable" !in log)

        handover.update("cell", false)
        handover.update("eth", false)
        // Two quick changes leave a single pending task, the one for the latest network.
        assertEquals(1, tasks.size)
        handover.stop()
        assertTrue(tasks.isEmpty())
        // After stop, updates schedule nothing, and the refresh cancelled for eth never runs.
        handover.update("wifi", false)
        assertTrue(tasks.isEmpty() && "refresh eth" !in log)
    }
}
