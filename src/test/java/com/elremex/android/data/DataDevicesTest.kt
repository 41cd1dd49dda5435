/*
 * Tests device removal in AccountDevicesManager against the stub API server with one account on
 * two devices: the phone, registered first, and the tablet, whose session is saved and attached.
 * Each removal goes confirm, then submit, and the test then runs the main looper until the state
 * reaches the wanted phase. Removing the other device completes on a later poll and refreshes the
 * list. Removing the current device ends the session. A removal stored as Sending resumes as
 * Unknown.
 */
package com.elremex.android.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.elremex.android.AccountDevicesManager
import com.elremex.android.R
import com.elremex.android.TestHost
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Device removal through AccountDevicesManager against the stub API server: a phone and a tablet of one account. */
@RunWith(RobolectricTestRunner::class)
class DataDevicesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val api = NimsyApiClient(DATA_API)
    /**
     * A random eight-character part keeps each test's e-mail distinct, so registration never meets
     * an account made earlier.
     */
    private val email = "data-${UUID.randomUUID().toString().take(8)}@nimsy.example"
    private val manager = AccountDevicesManager
    private var phoneId = 0L
    private lateinit var tablet: AuthSession

    @Before
    fun signIn() {
        TestHost.install()
        // Only the phone's id is kept, to pick it out of the list later; the tablet's session is
        // the one the manager works with.
        phoneId = api.register(email, "password-1", dataIdentity("00000000000000d1")).device.id
        tablet = api.login(email, "password-1", dataIdentity("00000000000000d2")).session
        // Stored so the test can see the session cleared once the current device is removed.
        SecureSessionStore(context).save(tablet)
    }

    private fun attachTablet() {
        manager.attach(context, tablet)
        // The list arrives from a worker thread, so the main looper is run until it is Ready.
        awaitMain { manager.state.list.phase == DeviceListPhase.Ready }
    }

    /**
     * The final wait holds when the removal's phase equals phase or done() is true; with the
     * defaults it waits until the removal is gone, and callers passing only done stop as soon as
     * that check succeeds.
     */
    private fun removeAndAwait(device: AccountDevice, phase: RemovalPhase? = null, done: () -> Boolean = { false }) {
        manager.confirm(device)
        awaitMain { manager.state.removal?.phase == RemovalPhase.Confirmation }
        manager.submit()
        awaitMain { manager.state.removal?.phase == phase || done() }
    }

    @Test
    fun removingAnotherDeviceRunsToCompletionAndRefreshesTheList() {
        attachTablet()
        assertEquals(2, manager.state.list.devices.size)
        // The phone is found by the id returned at registration; after submit the removal waits in
        // Processing.
        removeAndAwait(manager.state.list.devices.single { it.id == phoneId }, RemovalPhase.Processing)
        // The first poll is planned 15 s on; it completes the removal and the list is fetched again.
        awaitMain(40) { manager.state.removal?.phase == RemovalPhase.Completed && manager.state.list.devices.size == 1 }
        // The single device left is this tablet, flagged current.
        assertTrue(manager.state.list.devices.single().current)
        // A refresh after completion clears the removal and its stored record for the account.
        manager.refresh()
        awaitMain { manager.state.removal == null }
        assertNull(PreferencesRemovalStore(context).load(email))
        // A second removal, of this device, ends the session and leaves no removal to resume.
        removeAndAwait(manager.state.list.devices.single()) { manager.sessionNotice != null }
        assertNull(PreferencesRemovalStore(context).load(email))
        manager.clearNotice(context)
    }

    @Test
    fun removingThisDeviceEndsTheSessionWithANotice() {
        attachTablet()
        // The epoch is read before the removal so the test can check it rises by exactly one.
        val epoch = manager.sessionEpoch.get()
        removeAndAwait(manager.state.list.devices.single { it.current }) { manager.sessionNotice != null }
        assertEquals(context.getString(R.string.devices_current_removed), manager.sessionNotice)
        assertNull(SecureSessionStore(context).load())
        assertEquals(epoch + 1, manager.sessionEpoch.get())
        manager.clearNotice(context)
        assertNull(manager.sessionNotice)
    }

    @Test
    fun anInterruptedSendResumesAsUnknown() {
        val phone = api.accountDevices(tablet.accessToken).single { !it.current }
        // A Sending record means the request's outcome is not known, so attaching must resume it
        // as Unknown with the same device rather than resend it.
        PreferencesRemovalStore(context).save(email, DeviceRemovalState(phone, RemovalPhase.Sending))
        attachTablet()
        assertEquals(RemovalPhase.Unknown, manager.state.removal?.phase)
        assertEquals(phone, manager.state.removal?.device)
    }
}
