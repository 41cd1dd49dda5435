/*
 * The app's one AccountDevicesController and the Compose-observable state it publishes. The
 * controller runs on its own worker thread with a scheduler for its poll timers and keeps an
 * interrupted removal in a PreferencesRemovalStore. Published screen states are applied on the
 * main thread, and only while they belong to the attached session. When the server ends the
 * session (this device removed, or the token refused) the stored session is cleared,
 * `sessionEpoch` moves on and `sessionNotice` holds the text NimsyAppState shows when it signs
 * the user out; the notice is kept in preferences until clearNotice.
 */
package com.elremex.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elremex.android.data.AccountDevice
import com.elremex.android.data.AccountDevicesController
import com.elremex.android.data.AccountDevicesSource
import com.elremex.android.data.AccountSnapshot
import com.elremex.android.data.AuthSession
import com.elremex.android.data.DeviceBinding
import com.elremex.android.data.DevicesScreenState
import com.elremex.android.data.FutureScheduledRemoval
import com.elremex.android.data.NimsyApiClient
import com.elremex.android.data.PreferencesRemovalStore
import com.elremex.android.data.SecureSessionStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object AccountDevicesManager {
    private const val API_BASE_URL = "https://vpn-api.example/api/mobile"
    private const val KEY_NOTICE = "session_notice"

    // Bumped by every sign-out, here on revocation and by NimsyAppState; holders compare it to
    // drop work that belongs to an ended session.
    val sessionEpoch = AtomicLong()

    var state by mutableStateOf(DevicesScreenState())
        private set
    var sessionNotice by mutableStateOf<String?>(null)
        private set

    private var appContext: Context? = null
    private var handler: Handler? = null
    private var controller: AccountDevicesController? = null
    private var worker: ExecutorService? = null
    private var scheduler: ScheduledExecutorService? = null
    // The token of the attached session; publications for any other key are ignored.
    private var activeKey: String? = null

    // Called from the main thread. A second call with the same application does nothing; a new
    // application (a host that replaces it) gets a fresh controller.
    fun initialize(context: Context) {
        val app = context.applicationContext
        if (app === appContext) return
        controller?.detach()
        worker?.shutdown()
        scheduler?.shutdownNow()
        appContext = app
        val main = Handler(Looper.getMainLooper())
        handler = main
        val prefs = app.getSharedPreferences("nimsy_account_devices", Context.MODE_PRIVATE)
        activeKey = null
        state = DevicesScreenState()
        sessionNotice = prefs.getString(KEY_NOTICE, null)
        val newWorker = Executors.newSingleThreadExecutor(daemon("nimsy-devices"))
        val newScheduler = Executors.newSingleThreadScheduledExecutor(daemon("nimsy-devices-timer"))
        worker = newWorker
        scheduler = newScheduler
        controller = AccountDevicesController(
            worker = newWorker,
            schedule = { delayMillis, action ->
                FutureScheduledRemoval(newScheduler.schedule(action, delayMillis, TimeUnit.MILLISECONDS))
            },
            store = PreferencesRemovalStore(app),
            publish = { key, screen -> main.post { if (key == activeKey) state = screen } },
            revoked = { key, cleanRevocation ->
                // Runs on the worker. Only the session this controller was bound to is cleared.
                val sessions = SecureSessionStore(app)
                if (sessions.load()?.accessToken == key) sessions.clear()
                sessionEpoch.incrementAndGet()
                val notice = app.getString(
                    if (cleanRevocation) R.string.devices_current_removed else R.string.devices_session_expired,
                )
                prefs.edit().putString(KEY_NOTICE, notice).commit()
                main.post { sessionNotice = notice }
            },
        )
    }

    // Binds the controller to the session: the account is the owner of a stored removal and the
    // token is the session key.
    fun attach(context: Context, session: AuthSession) {
        initialize(context)
        activeKey = session.accessToken
        controller?.bind(session.email, session.accessToken, ApiDevicesSource(NimsyApiClient(API_BASE_URL), session.accessToken))
    }

    fun detach() {
        activeKey = null
        controller?.detach()
        state = DevicesScreenState()
    }

    fun refresh(clearRemoval: Boolean = true) {
        if (clearRemoval) controller?.dismissFinished()
        controller?.refresh()
    }

    fun confirm(device: AccountDevice) {
        controller?.confirm(device)
    }

    fun cancel() {
        controller?.cancel()
    }

    fun submit() {
        controller?.submit()
    }

    fun dismissFinished() {
        controller?.dismissFinished()
    }

    fun clearNotice(context: Context) {
        context.applicationContext.getSharedPreferences("nimsy_account_devices", Context.MODE_PRIVATE)
            .edit().remove(KEY_NOTICE).commit()
        sessionNotice = null
    }

    private fun daemon(name: String) = ThreadFactory { task -> Thread(task, name).apply { isDaemon = true } }

    // The device calls of one session, made with its token. Traffic is optional in a snapshot:
    // any failure to read it leaves the snapshot without traffic.
    private class ApiDevicesSource(private val api: NimsyApiClient, private val token: String) : AccountDevicesSource {
        override fun list(): List<AccountDevice> = api.accountDevices(token)

        override fun snapshot(): AccountSnapshot =
            AccountSnapshot(api.accountDevices(token), runCatching { api.traffic(token) }.getOrNull())

        override fun remove(binding: DeviceBinding) = api.removeDevice(token, binding)

        override fun operation(id: String) = api.deviceRemoval(token, id)
    }
}
