/*
 * Holds the app's Compose-observable VPN, account and server-list state and drives it from the
 * main looper. Network calls run one at a time on the single `worker` executor, and VPN status
 * polls run on short-lived threads; their results come back through `handler` posts before they
 * touch state. `authenticate` saves a session and calls `synchronize`. `synchronize` snapshots the
 * current values, runs `performSync` on the worker, then applies and persists the `SyncResult` and
 * schedules `serverPollTask`. Two epochs, the local `sessionEpoch` and
 * `AccountDevicesManager.sessionEpoch`, are captured before each async step and compared
 * afterwards, so results from a cleared or replaced session are dropped. `start` and `stop`
 * bracket foreground use: `start` begins the status and traffic polls and forces a sync.
 */
package com.elremex.android

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.elremex.android.data.AccountData
import com.elremex.android.data.AccountDevice
import com.elremex.android.data.AccountDevicesState
import com.elremex.android.data.ApiException
import com.elremex.android.data.AuthData
import com.elremex.android.data.AuthSession
import com.elremex.android.data.ClientDevice
import com.elremex.android.data.ConfigsResponse
import com.elremex.android.data.DeviceIdentity
import com.elremex.android.data.DeviceRemovalState
import com.elremex.android.data.FavoriteProfileStore
import com.elremex.android.data.NimsyApiClient
import com.elremex.android.data.PoolResponse
import com.elremex.android.data.SecurePoolStore
import com.elremex.android.data.SecureSessionStore
import com.elremex.android.data.SubscriptionData
import com.elremex.android.data.SyncMetadataStore
import com.elremex.android.data.TrafficData
import com.elremex.android.data.TrafficOverlayBuffer
import com.elremex.android.data.UnauthorizedException
import com.elremex.android.model.InstalledApplication
import com.elremex.android.model.VpnProfile
import com.elremex.android.model.VpnStatus
import com.elremex.android.model.isReady
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * `onAutoConnectReady` is called after every successful sync, which is when the readiness checked
 * by `consumeAutoConnectRequest` can first become true.
 */
class NimsyAppState(
    private val context: Context,
    private val onAutoConnectReady: () -> Unit = {}
) {
    // Loaded once into `favoriteProfileIds` and written back on every `toggleFavorite`.
    private val favoriteStore = FavoriteProfileStore(context)
    // Replaced as a whole by sync results and by `poolStore` at start-up. It is emptied on
    // sign-out, on an account change, on a device choice and on a 403 from the server.
    var profiles by mutableStateOf<List<VpnProfile>>(emptyList())
        private set
    var favoriteProfileIds by mutableStateOf(favoriteStore.load())
        private set
    // May name a profile that is missing or not ready; `selectedProfile` then falls back to the
    // first ready profile.
    var selectedProfileId by mutableStateOf<String?>(null)
        private set
    // Rebuilt from `VpnManager`'s raw map by `applyStatus` on every status or traffic poll and
    // after connect, disconnect and app-list changes.
    var status by mutableStateOf(VpnStatus())
        private set
    // True while a connect or disconnect call is outstanding. It makes `connectSelected` return
    // early and makes auto-connect report not ready.
    var busy by mutableStateOf(false)
        private set
    var message by mutableStateOf<String?>(null)
        private set
    var applications by mutableStateOf<List<InstalledApplication>>(emptyList())
        private set
    var applicationsLoading by mutableStateOf(false)
        private set
    // Starts true. `init` narrows it to whether a stored session exists. It becomes false once a
    // sync or sign-in finishes or fails, or when `start` finds no session.
    var authChecking by mutableStateOf(true)
        private set
    var authenticated by mutableStateOf(false)
        private set
    var authBusy by mutableStateOf(false)
        private set
    // UI mirror of the `syncing` flag. It is set when a sync is launched and cleared in both the
    // success and failure posts.
    var syncInProgress by mutableStateOf(false)
        private set
    var accountEmail by mutableStateOf("")
        private set
    var accountExpiresAt by mutableStateOf<String?>(null)
        private set
    var subscriptionUsable by mutableStateOf(false)
        private set
    var subscriptionPlanName by mutableStateOf<String?>(null)
        private set
    var subscriptionDaysRemaining by mutableStateOf<Int?>(null)
        private set
    // Derived only in `updateTrafficEstimate` from the overlay estimate, capped at
    // `trafficLimitBytes` when a limit applies.
    var traffic30dBytes by mutableStateOf(0L)
        private set
    // `performSync` sets this to 0 for unlimited subscriptions. `updateTrafficEstimate` then
    // treats any value at or below 0 as "no cap".
    var trafficLimitBytes by mutableStateOf(DEFAULT_FREE_TRAFFIC_LIMIT_BYTES)
        private set
    var trafficRemainingBytes by mutableStateOf(DEFAULT_FREE_TRAFFIC_LIMIT_BYTES)
        private set
    var subscriptionUnlimited by mutableStateOf(false)
        private set
    var lastSyncMessage by mutableStateOf("Ожидание синхронизации")
        private set
    // Set when the account has several devices and none matches the stored id. `chooseDevice`
    // clears it, and `runQueuedConnectionSync` will not run while it is set.
    var deviceSelectionRequired by mutableStateOf(false)
        private set
    var availableDevices by mutableStateOf<List<ClientDevice>>(emptyList())
        private set
    var devices by mutableStateOf<List<ClientDevice>>(emptyList())
        private set
    var currentDeviceId by mutableStateOf<Long?>(null)
        private set
    // The device's server-side byte count at the last sync. `deviceTrafficBytes` adds local bytes
    // counted after `localTrafficAtServerSync` to this.
    var serverDeviceTrafficBytes by mutableStateOf(0L)
        private set
    // Local rx+tx total recorded when `serverDeviceTrafficBytes` was last taken from the server.
    // It is persisted in metadata so the delta survives restarts.
    var localTrafficAtServerSync by mutableStateOf(0L)
        private set

    // Only the auto-connect flag is stored here; it is read once at construction.
    private val settings = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
    var autoStart by mutableStateOf(settings.getBoolean("auto_connect_on_launch", false))
        private set
    // Seeded with the persisted `autoStart` value. It is told about foreground entry and exit,
    // cancelled by any manual connect, disconnect or sign-out, and asked via `consume` with the
    // readiness computed here.
    private val launchAutoConnect = LaunchAutoConnect(autoStart)
    var autoBestServer by mutableStateOf(true)
    var notifications by mutableStateOf(true)
    // Everything that mutates state after async work is posted here, so those updates run one
    // after another on the main thread.
    private val handler = Handler(Looper.getMainLooper())
    // A single thread, so sign-in, sync and server logout calls never overlap and run in
    // submission order.
    private val worker = Executors.newSingleThreadExecutor()
    // `pollingStatus` and `pollingTraffic` keep a slow `VpnManager` call from stacking further
    // poll threads behind it.
    private val pollingStatus = AtomicBoolean(false)
    private val pollingTraffic = AtomicBoolean(false)
    // `syncing` guards against concurrent syncs. `syncAfterConnection` remembers one sync request
    // that arrived while another was running.
    private val syncing = AtomicBoolean(false)
    private val syncAfterConnection = AtomicBoolean(false)
    // True between `start` and `stop`. `trafficPollTask` keeps rescheduling itself while this is
    // set or the tunnel is active.
    private val started = AtomicBoolean(false)
    private val sessionStore = SecureSessionStore(context)
    // The shared epoch value this instance last agreed with. `start` compares it to spot a
    // sign-out made elsewhere while this state was idle.
    private var observedSessionEpoch = AccountDevicesManager.sessionEpoch.get()
    private val poolStore = SecurePoolStore(context)
    private val metadata = SyncMetadataStore(context)
    private val trafficOverlay = TrafficOverlayBuffer()
    // Every call through this client shown here runs on `worker`, never on the main thread.
    private val api = NimsyApiClient("https://vpn-api.example/api/mobile")
    // Bumped by each `authenticate` and by `clearAuthenticatedSession`. Async results compare
    // their captured copy against it and discard themselves if it moved.
    private var sessionEpoch = 0L

    // `VpnManager` must be initialised before the first `status` call. The first status is read
    // without traffic and used to seed both the traffic overlay and the initial selection.
    init {
        VpnManager.initialize(context)
        AccountDevicesManager.initialize(context)
        val initialStatus = VpnManager.status(false)
        val totalTransferredBytes =
            ((initialStatus["totalRxBytes"] as? Number)?.toLong() ?: 0L) +
                ((initialStatus["totalTxBytes"] as? Number)?.toLong() ?: 0L)
        // Starts the overlay at the current cumulative counters, so bytes already counted before
        // this instance existed are not recorded again.
        trafficOverlay.reset(totalTransferredBytes)
        profiles = poolStore.load()
        // With no cached pool, stale etags would let the server answer NotModified and leave the
        // list empty. Dropping them forces full pool and config downloads.
        if (profiles.isEmpty()) {
            metadata.poolEtag = null
            metadata.configsEtag = null
        }
        val storedSession = sessionStore.load()
        authenticated = storedSession != null
        accountEmail = storedSession?.email.orEmpty()
        accountExpiresAt = storedSession?.subscriptionExpiresAt
        subscriptionUsable = storedSession?.clientStatus == "active"
        currentDeviceId = metadata.deviceId
        serverDeviceTrafficBytes = metadata.serverDeviceTrafficBytes
        localTrafficAtServerSync = metadata.localTrafficAtServerSync
        updateTrafficEstimate()
        // Only a stored session keeps the UI in the checking state, waiting for the first sync.
        authChecking = storedSession != null
        // Prefers the profile whose tunnel is currently running, otherwise the first ready one,
        // otherwise null.
        selectedProfileId = profiles.firstOrNull { it.tunnelName == initialStatus["name"] }?.id
            ?: profiles.firstOrNull { it.isReady }?.id
        // `recordTraffic` is false because the overlay was just reset to these same totals.
        applyStatus(initialStatus, recordTraffic = false)
    }

    // Both device views are read straight from `AccountDevicesManager`'s shared state rather than
    // copied into this class.
    val accountDevices: AccountDevicesState
        get() = AccountDevicesManager.state.list
    val deviceRemoval: DeviceRemovalState?
        get() = AccountDevicesManager.state.removal
    val selectedProfile: VpnProfile?
        get() = profiles.firstOrNull { it.id == selectedProfileId } ?: profiles.firstOrNull { it.isReady }
    // Server count plus local bytes since the checkpoint, for example 1000 + (5000 − 4200) = 1800.
    // If local counters drop below the checkpoint, the delta is clamped to 0, so the value never
    // falls below the server figure.
    val deviceTrafficBytes: Long
        get() = serverDeviceTrafficBytes +
            (status.totalRxBytes + status.totalTxBytes - localTrafficAtServerSync).coerceAtLeast(0L)

    // Persists the choice asynchronously with `apply`. Turning it off also cancels any
    // auto-connect already pending.
    fun updateAutoStart(enabled: Boolean) {
        autoStart = enabled
        settings.edit().putBoolean("auto_connect_on_launch", enabled).apply()
        if (!enabled) launchAutoConnect.cancel()
    }

    // Ready only when signed in, idle, not choosing a device, with a usable subscription and a
    // ready selected profile. It also passes whether the tunnel is already active; that status
    // call runs synchronously on the caller's thread.
    fun consumeAutoConnectRequest(foreground: Boolean): Boolean {
        val ready = authenticated && !authChecking && !syncInProgress && !busy &&
            !deviceSelectionRequired && subscriptionUsable && selectedProfile?.isReady == true
        return launchAutoConnect.consume(autoStart, foreground, ready, VpnManager.status(false)["active"] == true)
    }

    // If the shared epoch moved and no session is stored, another component signed out and this
    // instance's state is stale, so it is wiped before polling resumes.
    fun start() {
        if (
            observedSessionEpoch != AccountDevicesManager.sessionEpoch.get() &&
            sessionStore.load() == null
        ) {
            clearAuthenticatedSession()
        }
        val session = sessionStore.load()
        // Reattaches the device manager to whatever session survived, including one just saved by
        // another component.
        if (session != null) AccountDevicesManager.attach(context, session)
        launchAutoConnect.enterForeground(autoStart)
        started.set(true)
        // Removing the callbacks first keeps repeated `start` calls from running two copies of
        // each polling loop.
        handler.removeCallbacks(statusPollTask)
        handler.removeCallbacks(trafficPollTask)
        handler.post(statusPollTask)
        handler.post(trafficPollTask)
        // A stored session is refreshed immediately. Without one there is nothing to check, so the
        // waiting state ends here.
        if (authenticated) synchronize(force = true)
        else authChecking = false
    }

    // Status polling stops. While the tunnel is active, traffic polling and server polling (if
    // signed in) are restarted so usage and the config stay current in the background.
    fun stop(allowAutoConnectOnReturn: Boolean = true) {
        launchAutoConnect.leaveForeground(allowAutoConnectOnReturn)
        started.set(false)
        handler.removeCallbacks(statusPollTask)
        handler.removeCallbacks(trafficPollTask)
        handler.removeCallbacks(serverPollTask)
        if (status.active) {
            handler.post(trafficPollTask)
            if (authenticated) scheduleServerPoll()
        }
        // A sync queued behind a connection is dropped when leaving the foreground.
        syncAfterConnection.set(false)
    }

    fun signInWithGoogle(idToken: String) {
        // Each entry point ignores blank input and any request while a sign-in is running.
        // Registration also needs a password of at least 8 characters.
        if (idToken.isBlank() || authBusy) return
        // The lambda, including `deviceIdentity()` and its Android ID check, runs later on
        // `worker`, so its exceptions reach `authenticate`'s failure path.
        authenticate { api.google(idToken, deviceIdentity()) }
    }

    fun signInWithEmail(email: String, password: String) {
        if (email.isBlank() || password.isBlank() || authBusy) return
        authenticate { api.login(email.trim(), password, deviceIdentity()) }
    }

    fun registerWithEmail(email: String, password: String) {
        if (email.isBlank() || password.length < 8 || authBusy) return
        authenticate { api.register(email.trim(), password, deviceIdentity()) }
    }

    // The token is read before `clearAuthenticatedSession` wipes the store. The server logout is
    // then sent on the worker, and any failure is ignored.
    fun logout() {
        val token = sessionStore.load()?.accessToken
        clearAuthenticatedSession()
        token?.let { worker.execute { runCatching { api.logout(it) } } }
    }

    // The notice is shown only if the session is really gone; in that case local state is cleared
    // first, because clearing would overwrite `message`. The notice is discarded either way.
    fun consumeDeviceSessionNotice() {
        val notice = AccountDevicesManager.sessionNotice ?: return
        if (sessionStore.load() == null) {
            clearAuthenticatedSession()
            message = notice
        }
        AccountDevicesManager.clearNotice(context)
    }

    fun refreshAccount() {
        AccountDevicesManager.refresh()
        syncNow()
    }

    fun confirmDeviceRemoval(device: AccountDevice) = AccountDevicesManager.confirm(device)

    fun cancelDeviceRemoval() = AccountDevicesManager.cancel()

    fun submitDeviceRemoval() = AccountDevicesManager.submit()

    fun dismissDeviceRemoval() = AccountDevicesManager.dismissFinished()

    // Incrementing the shared epoch and recording the new value invalidates other holders and
    // in-flight work. The local `sessionEpoch` bump does the same for pending sign-ins and syncs.
    private fun clearAuthenticatedSession() {
        observedSessionEpoch = AccountDevicesManager.sessionEpoch.incrementAndGet()
        AccountDevicesManager.detach()
        launchAutoConnect.cancel()
        sessionEpoch += 1
        sessionStore.clear()
        metadata.clearSessionMetadata()
        poolStore.clear()
        authenticated = false
        authChecking = false
        authBusy = false
        accountEmail = ""
        accountExpiresAt = null
        subscriptionUsable = false
        subscriptionPlanName = null
        subscriptionDaysRemaining = null
        traffic30dBytes = 0
        trafficLimitBytes = DEFAULT_FREE_TRAFFIC_LIMIT_BYTES
        trafficRemainingBytes = DEFAULT_FREE_TRAFFIC_LIMIT_BYTES
        subscriptionUnlimited = false
        devices = emptyList()
        currentDeviceId = null
        serverDeviceTrafficBytes = 0
        localTrafficAtServerSync = 0
        // Restarts the overlay at the current counters, so the next account does not inherit this
        // session's usage.
        trafficOverlay.reset(status.totalRxBytes + status.totalTxBytes)
        profiles = emptyList()
        selectedProfileId = null
        deviceSelectionRequired = false
        availableDevices = emptyList()
        handler.removeCallbacks(serverPollTask)
        syncAfterConnection.set(false)
        // The tunnel is torn down and the saved profile removed. The disconnect result is posted
        // back so `status` reflects the stopped tunnel.
        VpnManager.disconnect { result -> handler.post { result.onSuccess { applyStatus(it, false) } } }
        VpnManager.clearProfile {}
    }

    // The request runs on `worker`. An account change is detected by comparing a SHA-256 of the
    // client id with the digest stored in metadata. Both epochs are captured up front so that a
    // sign-out or newer sign-in meanwhile invalidates this attempt.
    private fun authenticate(request: () -> AuthData) {
        val generation = ++sessionEpoch
        val deviceSessionGeneration = AccountDevicesManager.sessionEpoch.get()
        message = null
        authBusy = true
        worker.execute {
            runCatching {
                val auth = request()
                val accountKey = accountKey("client:${auth.clientId}")
                AuthLoginResult(auth, metadata.accountKey != accountKey)
            }.onSuccess { login ->
                val auth = login.auth
                handler.post {
                    // A newer sign-in or sign-out happened meanwhile: drop this session on the server.
                    if (
                        generation != sessionEpoch ||
                        deviceSessionGeneration != AccountDevicesManager.sessionEpoch.get()
                    ) {
                        worker.execute { runCatching { api.logout(auth.session.accessToken) } }
                        return@post
                    }
                    // A different account must not see the previous account's etags, device id or
                    // cached servers, so those are wiped before the new values are written.
                    if (login.accountChanged) {
                        metadata.clearSessionMetadata()
                        poolStore.clear()
                    }
                    metadata.accountKey = accountKey("client:${auth.clientId}")
                    metadata.deviceId = auth.device.id
                    sessionStore.save(auth.session)
                    // Recorded before attaching, so the epoch check in `start` treats this session
                    // as current.
                    observedSessionEpoch = AccountDevicesManager.sessionEpoch.get()
                    AccountDevicesManager.attach(context, auth.session)
                    if (login.accountChanged) {
                        profiles = emptyList()
                        selectedProfileId = null
                        traffic30dBytes = 0
                        trafficLimitBytes = DEFAULT_FREE_TRAFFIC_LIMIT_BYTES
                        trafficRemainingBytes = DEFAULT_FREE_TRAFFIC_LIMIT_BYTES
                        subscriptionUnlimited = false
                        serverDeviceTrafficBytes = 0
                        // The checkpoint is set to the current local totals, so traffic from the
                        // previous account is not added to the new device's count.
                        localTrafficAtServerSync = status.totalRxBytes + status.totalTxBytes
                        trafficOverlay.reset(localTrafficAtServerSync)
                        VpnManager.clearProfile {}
                    }
                    authenticated = true
                    authChecking = false
                    authBusy = false
                    deviceSelectionRequired = false
                    availableDevices = emptyList()
                    devices = listOf(auth.device)
                    currentDeviceId = auth.device.id
                    accountEmail = auth.session.email
                    accountExpiresAt = auth.session.subscriptionExpiresAt
                    subscriptionUsable = auth.session.clientStatus == "active"
                    subscriptionPlanName = null
                    subscriptionDaysRemaining = null
                    lastSyncMessage = "Загрузка серверов…"
                    message = null
                    // A forced sync fills in the pool, configs, subscription and traffic for the
                    // new session.
                    synchronize(force = true)
                }
            }.onFailure { error ->
                handler.post {
                    // A failure from an outdated attempt is dropped silently, so it neither clears
                    // `authBusy` nor replaces a newer message.
                    if (
                        generation == sessionEpoch &&
                        deviceSessionGeneration == AccountDevicesManager.sessionEpoch.get()
                    ) {
                        authBusy = false
                        showError(error)
                    }
                }
            }
        }
    }

    // Called for Google sign-in failures that occur before a token reaches `signInWithGoogle`.
    fun reportGoogleSignInError(text: String) {
        authBusy = false
        message = text
    }

    fun syncNow() = synchronize(force = true)

    // Ids not in the offered list are ignored. Clearing the etags, cached pool and device traffic
    // forces the following sync to fetch everything for the chosen device, with the traffic
    // checkpoint starting at the current local totals.
    fun chooseDevice(deviceId: Long) {
        val selected = availableDevices.firstOrNull { it.id == deviceId } ?: return
        devices = availableDevices
        currentDeviceId = selected.id
        metadata.deviceId = selected.id
        metadata.poolEtag = null
        metadata.configsEtag = null
        metadata.clearDeviceTraffic()
        serverDeviceTrafficBytes = 0
        localTrafficAtServerSync = status.totalRxBytes + status.totalTxBytes
        deviceSelectionRequired = false
        availableDevices = emptyList()
        profiles = emptyList()
        selectedProfileId = null
        poolStore.clear()
        VpnManager.clearProfile {}
        lastSyncMessage = "Загрузка серверов…"
        synchronize(force = true)
    }

    // Ignored without a live session. A profile without a config only changes the selection. With
    // a config, it is saved to `VpnManager` under the profile's tunnel name, and a save failure
    // becomes the user message.
    fun selectProfile(profile: VpnProfile) {
        if (!authenticated || sessionStore.load() == null) return
        selectedProfileId = profile.id
        profile.config?.let {
            runCatching { VpnManager.saveProfile(profile.tunnelName, it) }.onFailure(::showError)
        }
    }

    // Returns true only when the selection moved to another country. Countries are compared by
    // code, falling back to the country name, ignoring case: with "DE" selected, choosing a "de"
    // server returns false and changes nothing. With nothing selected, any ready profile is taken.
    fun selectLocation(profile: VpnProfile): Boolean {
        if (!profile.isReady) {
            message = "Этот сервер пока недоступен"
            return false
        }
        val current = selectedProfile
        val currentCountry = current?.countryCode?.ifBlank { current.country }
        if (currentCountry != null &&
            currentCountry.equals(profile.countryCode.ifBlank { profile.country }, ignoreCase = true)
        ) return false
        selectProfile(profile)
        return true
    }

    // Auto-connect is cancelled even when the call returns early, so a manual tap always overrides
    // it. The shared epoch is captured before the async connect so a sign-out during connection
    // can be detected.
    fun connectSelected() {
        if (!authenticated || sessionStore.load() == null) return
        val connectionSessionEpoch = AccountDevicesManager.sessionEpoch.get()
        launchAutoConnect.cancel()
        if (busy) return
        if (!subscriptionUsable) {
            message = "Подписка неактивна"
            return
        }
        val profile = selectedProfile?.takeIf { it.isReady }
        if (profile == null) {
            message = "Конфигурация сервера ещё не готова"
            return
        }
        val config = profile.config ?: return

        busy = true
        // The metadata map tags the tunnel with the server, peer and country ids of the chosen
        // profile.
        VpnManager.connect(
            name = profile.tunnelName,
            configText = config,
            diagnosticFields = mapOf(
                "server_id" to profile.id,
                "peer_id" to profile.peerId,
                "country_code" to profile.countryCode
            )
        ) { result ->
            handler.post {
                // `busy` is released before the epoch check, so a stale result still unblocks the
                // UI.
                busy = false
                if (
                    connectionSessionEpoch != AccountDevicesManager.sessionEpoch.get() ||
                    sessionStore.load() == null
                ) return@post
                result.onSuccess { rawStatus ->
                    applyStatus(rawStatus, false)
                    // Two seconds after a successful connect, a non-forced sync runs. If another
                    // sync is still running, `queueIfBusy` queues it instead of dropping it.
                    handler.postDelayed({ synchronize(force = false, queueIfBusy = true) }, 2_000L)
                }.onFailure(::showError)
            }
        }
    }

    fun disconnect() {
        launchAutoConnect.cancel()
        busy = true
        VpnManager.disconnect { result ->
            handler.post {
                busy = false
                result.onSuccess { applyStatus(it, false) }.onFailure(::showError)
            }
        }
    }

    // Runs on its own thread. The included-app list is fetched first, so each installed app can be
    // marked selected. Apps blocked from the VPN are never marked selected. A missing or
    // non-string package name or label throws inside `runCatching` and shows the generic error
    // message.
    fun loadApplications() {
        if (applicationsLoading) return
        applicationsLoading = true
        Thread {
            runCatching {
                val selected = VpnManager.includedApplications()
                VpnManager.installedApplications().map { raw ->
                    val packageName = raw["packageName"] as String
                    val blockedFromVpn = raw["blockedFromVpn"] == true
                    InstalledApplication(
                        packageName = packageName,
                        label = raw["label"] as String,
                        iconPng = raw["icon"] as? ByteArray ?: ByteArray(0),
                        blockedFromVpn = blockedFromVpn,
                        selected = packageName in selected && !blockedFromVpn
                    )
                }
            }.also { result ->
                handler.post {
                    applicationsLoading = false
                    result.onSuccess { applications = it }.onFailure(::showError)
                }
            }
        }.start()
    }

    // Unknown and VPN-blocked packages are ignored. The local list is updated before `VpnManager`
    // hears of it, and then the full selected set is sent, not just the change.
    fun setApplicationSelected(packageName: String, selected: Boolean) {
        val application = applications.firstOrNull { it.packageName == packageName } ?: return
        if (application.blockedFromVpn) return
        applications = applications.map {
            if (it.packageName == packageName) it.copy(selected = selected) else it
        }
        VpnManager.setIncludedApplications(
            applications.filter { it.selected }.map { it.packageName }
        ) { result ->
            handler.post { result.onSuccess { applyStatus(it, false) }.onFailure(::showError) }
        }
    }

    fun clearMessage() {
        message = null
    }

    // `add` returns false when the id is already present, so the same call toggles it off.
    fun toggleFavorite(profileId: String) {
        val updated = favoriteProfileIds.toMutableSet()
        if (!updated.add(profileId)) updated.remove(profileId)
        favoriteProfileIds = updated.toSet()
        favoriteStore.save(favoriteProfileIds)
    }

    fun refreshServers() {
        if (!authenticated) return
        lastSyncMessage = "Обновление серверов…"
        synchronize(force = true)
    }

    // `compareAndSet` lets only one sync run. A rejected call with `queueIfBusy` leaves
    // `syncAfterConnection` set for `runQueuedConnectionSync`. Without a stored session, the flags
    // are released and the user is treated as signed out.
    private fun synchronize(force: Boolean, queueIfBusy: Boolean = false) {
        if (!syncing.compareAndSet(false, true)) {
            if (queueIfBusy) syncAfterConnection.set(true)
            return
        }
        val session = sessionStore.load()
        if (session == null) {
            syncing.set(false)
            syncAfterConnection.set(false)
            authenticated = false
            return
        }
        syncInProgress = true
        // Every value `performSync` needs is copied here on the main thread, so the worker never
        // reads the Compose state.
        val generation = sessionEpoch
        val deviceSessionGeneration = AccountDevicesManager.sessionEpoch.get()
        val currentProfiles = profiles
        val currentUsable = subscriptionUsable
        val currentPlanName = subscriptionPlanName
        val currentExpiresAt = accountExpiresAt
        val currentDaysRemaining = subscriptionDaysRemaining
        val currentTrafficLimitBytes = trafficLimitBytes
        val currentSubscriptionUnlimited = subscriptionUnlimited
        val currentDeviceTrafficBytes = serverDeviceTrafficBytes
        val currentLocalTransferredBytes = status.totalRxBytes + status.totalTxBytes
        val currentLocalTrafficCheckpoint = localTrafficAtServerSync
        worker.execute {
            runCatching {
                performSync(
                    session, currentProfiles, currentUsable, currentExpiresAt,
                    currentPlanName, currentDaysRemaining, currentTrafficLimitBytes,
                    currentSubscriptionUnlimited, currentDeviceTrafficBytes,
                    currentLocalTransferredBytes, currentLocalTrafficCheckpoint, force
                )
            }.onSuccess { result ->
                handler.post {
                    // A result from a replaced session is discarded after releasing the flags. If
                    // someone is signed in by now, a fresh forced sync starts under the current
                    // session.
                    syncing.set(false)
                    syncInProgress = false
                    if (
                        generation != sessionEpoch ||
                        deviceSessionGeneration != AccountDevicesManager.sessionEpoch.get()
                    ) {
                        if (authenticated) synchronize(force = true)
                        return@post
                    }
                    // The metadata and pool cache are written before the in-memory fields, so a
                    // restart right after this post reloads the same state.
                    sessionStore.save(result.session)
                    metadata.deviceId = result.deviceId
                    metadata.poolEtag = result.poolEtag
                    metadata.configsEtag = result.configsEtag
                    metadata.configRevision = result.configRevision
                    metadata.pollAfterSeconds = result.pollAfterSeconds
                    metadata.serverDeviceTrafficBytes = result.deviceTrafficBytes
                    metadata.localTrafficAtServerSync = result.localTrafficCheckpoint
                    poolStore.save(result.profiles)
                    profiles = result.profiles
                    accountEmail = result.account.email
                    accountExpiresAt = result.subscriptionExpiresAt
                    subscriptionUsable = result.subscriptionUsable
                    subscriptionPlanName = result.subscriptionPlanName
                    subscriptionDaysRemaining = result.subscriptionDaysRemaining
                    trafficLimitBytes = result.trafficLimitBytes
                    subscriptionUnlimited = result.subscriptionUnlimited
                    // Either the per-device traffic report or the subscription usage figure
                    // corrects the overlay, and `updateTrafficEstimate` then recomputes usage
                    // under the new limit.
                    result.serverTrafficSnapshot?.let {
                        trafficOverlay.applyServerSnapshot(
                            totalBytes = it.totalBytes,
                            measuredAt = it.measuredAt
                        )
                    }
                    updateTrafficEstimate()
                    devices = result.account.devices
                    // Refreshes the shared device list but keeps any device-removal dialog that is
                    // open.
                    AccountDevicesManager.refresh(clearRemoval = false)
                    currentDeviceId = result.deviceId
                    serverDeviceTrafficBytes = result.deviceTrafficBytes
                    localTrafficAtServerSync = result.localTrafficCheckpoint
                    authenticated = true
                    authChecking = false
                    syncInProgress = false
                    syncing.set(false)
                    lastSyncMessage = "Серверы обновлены"
                    message = null
                    // The selection is fixed before `onAutoConnectReady` is called, so
                    // auto-connect sees a ready profile. Any queued post-connection sync runs
                    // last, after the next server poll has been scheduled.
                    reconcileSelection()
                    onAutoConnectReady()
                    scheduleServerPoll()
                    runQueuedConnectionSync()
                }
            }.onFailure { error ->
                handler.post {
                    syncInProgress = false
                    syncing.set(false)
                    authChecking = false
                    if (
                        generation != sessionEpoch ||
                        deviceSessionGeneration != AccountDevicesManager.sessionEpoch.get()
                    ) {
                        if (authenticated) synchronize(force = true)
                        return@post
                    }
                    // An expired or revoked session signs the user out, keeping the server's text
                    // as the message.
                    if (error is UnauthorizedException) {
                        clearAuthenticatedSession()
                        message = error.message
                        return@post
                    }
                    // Not a failure for the user: the account is shown with its devices so
                    // `chooseDevice` can continue. The queued sync is dropped because it would hit
                    // the same state again.
                    if (error is DeviceSelectionRequiredException) {
                        authenticated = true
                        deviceSelectionRequired = true
                        availableDevices = error.account.devices
                        devices = error.account.devices
                        accountEmail = error.account.email
                        accountExpiresAt = error.account.expiresAt
                        subscriptionUsable = error.account.status == "active"
                        lastSyncMessage = "Выберите устройство для этой установки"
                        message = null
                        syncAfterConnection.set(false)
                        return@post
                    }
                    val apiError = error as? ApiException
                    // A 403 means the subscription no longer grants access, so cached servers are
                    // dropped and any running tunnel is disconnected. For other errors, the last
                    // downloaded servers stay in use.
                    if (apiError?.statusCode == 403) {
                        subscriptionUsable = false
                        profiles = emptyList()
                        poolStore.clear()
                        if (status.active) disconnect()
                        VpnManager.clearProfile {}
                    }
                    lastSyncMessage = "Используются последние загруженные серверы"
                    showError(error)
                    // Retries after the server's Retry-After hint when given, otherwise after 60
                    // seconds.
                    scheduleServerPoll(
                        apiError?.retryAfterSeconds ?: 60L
                    )
                    runQueuedConnectionSync()
                }
            }
        }
    }

    // Runs on `worker` and blocks on every call. Account, devices and pool are always fetched.
    // Configs are fetched only when needed. Subscription and traffic are optional, and their
    // failures, other than `UnauthorizedException`, fall back to the snapshot values. Nothing is
    // persisted here; the caller applies the returned `SyncResult`.
    private fun performSync(
        currentSession: AuthSession, currentProfiles: List<VpnProfile>,
        currentSubscriptionUsable: Boolean, currentAccountExpiresAt: String?,
        currentSubscriptionPlanName: String?, currentSubscriptionDaysRemaining: Int?,
        currentTrafficLimitBytes: Long, currentSubscriptionUnlimited: Boolean,
        currentDeviceTrafficBytes: Long, currentLocalTransferredBytes: Long,
        currentLocalTrafficCheckpoint: Long,
        force: Boolean
    ): SyncResult {
        val accountWithoutDevices = api.account(currentSession.accessToken)
        val devices = api.devices(currentSession.accessToken)
        val account = accountWithoutDevices.copy(devices = devices)
        // Throws for accounts with no device, or with several devices and no stored match, before
        // any pool request is made.
        val deviceId = selectDevice(account)
        var profiles = currentProfiles
        var subscriptionUsable = currentSubscriptionUsable
        var accountExpiresAt = currentAccountExpiresAt
        var trafficLimitBytes = currentTrafficLimitBytes
        var subscriptionUnlimited = currentSubscriptionUnlimited
        var deviceTrafficBytes = currentDeviceTrafficBytes
        var poolEtag = metadata.poolEtag
        var configsEtag = metadata.configsEtag
        var configRevision = metadata.configRevision
        var pollAfterSeconds = metadata.pollAfterSeconds
        var poolConfigRevision: String? = null
        // A NotModified pool keeps the cached profiles, usability and poll interval. A modified
        // pool is merged so that configs cached under the same profile ids survive.
        when (val pool = api.serverPool(currentSession.accessToken, deviceId, poolEtag)) {
            is PoolResponse.Modified -> {
                profiles = mergePool(pool.profiles, currentProfiles)
                subscriptionUsable = pool.subscriptionUsable
                accountExpiresAt = pool.subscriptionExpiresAt
                poolEtag = pool.etag
                poolConfigRevision = pool.configRevision
                pollAfterSeconds = pool.pollAfterSeconds
            }
            else -> Unit
        }
        // Configs are fetched when forced, when some profile has none, or when the pool reports a new revision.
        val shouldFetchConfigs = force || profiles.any { it.config.isNullOrBlank() } ||
            (poolConfigRevision != null && poolConfigRevision != metadata.configRevision)
        if (shouldFetchConfigs) {
            try {
                when (val configs = api.serverConfigs(currentSession.accessToken, deviceId, configsEtag)) {
                    // Nothing changed on the config side, so the pool's newer revision is adopted
                    // as the current one.
                    ConfigsResponse.NotModified -> if (poolConfigRevision != null) configRevision = poolConfigRevision
                    is ConfigsResponse.Modified -> {
                        profiles = mergeConfigs(profiles, configs.profiles, configs.complete)
                        // The etag and revision are kept only for complete responses. A partial
                        // response clears them, so the next fetch asks for everything.
                        configsEtag = if (configs.complete) configs.etag else null
                        configRevision = if (configs.complete) configs.revision else null
                    }
                }
            } catch (error: ApiException) {
                // A 403 on configs does not abort the sync; it only marks the subscription
                // unusable in the result.
                if (error.statusCode != 403) throw error
                subscriptionUsable = false
            }
        }
        val subscription: SubscriptionData? = try {
            api.subscription(currentSession.accessToken)
        } catch (error: UnauthorizedException) {
            throw error
        } catch (error: Throwable) {
            null
        }
        val traffic: TrafficData? = try {
            api.traffic(currentSession.accessToken)
        } catch (error: UnauthorizedException) {
            throw error
        } catch (error: Throwable) {
            null
        }
        // The subscription endpoint wins for status. Expiry is taken from the subscription first,
        // then the pool, then the account record.
        val serverStatus = subscription?.status ?: account.status
        val serverExpiresAt = subscription?.expiresAt ?: accountExpiresAt ?: account.expiresAt
        var subscriptionTrafficSnapshot: TrafficData? = null
        if (subscription != null) {
            // A fallback usage snapshot built from the subscription. It is used only when the
            // traffic endpoint failed, as `serverTrafficSnapshot` shows.
            subscriptionTrafficSnapshot = TrafficData(
                0L,
                0L,
                subscription.trafficUsedBytes,
                measuredAt = subscription.trafficUpdatedAt
            )
            subscriptionUnlimited = subscription.unlimited
        }
        // Unlimited plans store a limit of 0. Otherwise the subscription's limit is used when
        // present, and the previous limit when not.
        if (subscriptionUnlimited) {
            trafficLimitBytes = 0L
        } else {
            subscription?.trafficLimitBytes?.let { trafficLimitBytes = it }
        }
        if (traffic != null) {
            // A device missing from the report counts as 0 bytes.
            deviceTrafficBytes = traffic.deviceBytes[deviceId] ?: 0L
        }
        val session = currentSession.copy(
            email = account.email,
            clientStatus = serverStatus,
            subscriptionExpiresAt = serverExpiresAt
        )
        return SyncResult(
            session = session,
            poolEtag = poolEtag,
            configsEtag = configsEtag,
            configRevision = configRevision,
            pollAfterSeconds = pollAfterSeconds,
            account = account.copy(status = serverStatus, expiresAt = serverExpiresAt),
            profiles = profiles,
            subscriptionUsable = subscriptionUsable &&
                (if (subscription != null) subscription.usable else serverStatus == "active"),
            subscriptionExpiresAt = serverExpiresAt,
            subscriptionPlanName = subscription?.planName ?: currentSubscriptionPlanName,
            subscriptionDaysRemaining = subscription?.daysRemaining ?: currentSubscriptionDaysRemaining,
            trafficLimitBytes = trafficLimitBytes,
            subscriptionUnlimited = subscriptionUnlimited,
            deviceId = deviceId,
            deviceTrafficBytes = deviceTrafficBytes,
            localTrafficCheckpoint = if (traffic != null) currentLocalTransferredBytes
                else currentLocalTrafficCheckpoint,
            serverTrafficSnapshot = traffic ?: subscriptionTrafficSnapshot
        )
    }

    // Keeps the stored device if the account still has it. A single device is picked
    // automatically. An empty list raises a 409 `ApiException`, and several devices with no match
    // ask the user to choose.
    private fun selectDevice(account: AccountData): Long {
        metadata.deviceId?.let { stored ->
            if (account.devices.any { it.id == stored }) return stored
        }
        if (account.devices.size == 1) return account.devices.first().id
        if (account.devices.isEmpty()) throw ApiException(
            409,
            "Для аккаунта ещё не создано устройство"
        )
        throw DeviceSelectionRequiredException(account)
    }

    // Remote profiles decide which servers exist. Each keeps the config cached under the same id,
    // and new ids start with no config: remote [A, C] over cached [A, B] gives A with its old
    // config and C with none.
    private fun mergePool(remote: List<VpnProfile>, cached: List<VpnProfile>): List<VpnProfile> {
        return remote.map { fresh ->
            fresh.copy(config = cached.firstOrNull { it.id == fresh.id }?.config)
        }
    }

    // Only profiles already in `base` are kept. With a complete response, a profile absent from
    // it, or returned without a config, loses its config. A partial response leaves such configs
    // untouched.
    private fun mergeConfigs(base: List<VpnProfile>, incoming: List<VpnProfile>, complete: Boolean): List<VpnProfile> {
        val configs = incoming.associateBy { it.id }
        return base.map { profile ->
            val response = configs[profile.id]
            if (response == null) {
                if (complete) profile.copy(config = null) else profile
            } else {
                profile.copy(
                    configStatus = response.configStatus,
                    configUpdatedAt = response.configUpdatedAt,
                    config = response.config ?: if (complete) null else profile.config
                )
            }
        }
    }

    // Picks the first ready profile if the current choice vanished or is not ready. Re-selecting
    // then saves the possibly updated config to `VpnManager` after every sync.
    private fun reconcileSelection() {
        if (profiles.none { it.id == selectedProfileId && it.isReady }) {
            selectedProfileId = profiles.firstOrNull { it.isReady }?.id
        }
        selectedProfile?.let(::selectProfile)
    }

    // Any pending poll is replaced. Nothing is scheduled when signed out, and the delay is at
    // least 5 seconds: a hint of 0 still waits 5000 ms.
    private fun scheduleServerPoll(seconds: Long = metadata.pollAfterSeconds) {
        handler.removeCallbacks(serverPollTask)
        if (!authenticated) return
        handler.postDelayed(serverPollTask, seconds.coerceAtLeast(5L) * 1000L)
    }

    // Clears the queued flag atomically, so at most one follow-up sync runs per queued request.
    private fun runQueuedConnectionSync() {
        if (authenticated && !deviceSelectionRequired &&
            syncAfterConnection.compareAndSet(true, false)
        ) {
            synchronize(force = false)
        }
    }

    // Reschedules itself every second until `stop` removes it.
    private val statusPollTask = object : Runnable {
        override fun run() {
            refreshStatus()
            handler.postDelayed(this, 1000L)
        }
    }

    // Stops rescheduling itself once the app is in the background and the tunnel is down.
    private val trafficPollTask = object : Runnable {
        override fun run() {
            refreshTraffic()
            if (started.get() || status.active) {
                handler.postDelayed(this, TRAFFIC_SLICE_MILLIS)
            }
        }
    }

    // Does not reschedule itself. The next poll is scheduled when the sync it starts finishes.
    private val serverPollTask = Runnable {
        if (authenticated) synchronize(force = false)
    }

    // A poll is skipped while the previous one is still running. Failures are ignored, but the
    // flag is always released so polling resumes.
    private fun refreshStatus() {
        if (!pollingStatus.compareAndSet(false, true)) return
        Thread {
            val result = runCatching { VpnManager.status(updateTraffic = false) }
            handler.post {
                pollingStatus.set(false)
                result.onSuccess { applyStatus(it, recordTraffic = false) }
            }
        }.start()
    }

    // Only these polls feed the traffic overlay, which is why it runs every 10 seconds rather than
    // every second.
    private fun refreshTraffic() {
        if (!pollingTraffic.compareAndSet(false, true)) return
        Thread {
            val result = runCatching { VpnManager.status(updateTraffic = true) }
            handler.post {
                pollingTraffic.set(false)
                result.onSuccess { applyStatus(it, recordTraffic = true) }
            }
        }.start()
    }

    private fun applyStatus(raw: Map<String, Any?>, recordTraffic: Boolean) {
        // The byte counters accept only `Long` values, and any other type becomes 0.
        // `connectedAtElapsedMillis` accepts any `Number`.
        status = VpnStatus(
            active = raw["active"] == true,
            connected = raw["connected"] == true,
            tunnelName = raw["name"] as? String,
            connectedAtElapsedMillis = (raw["connectedAtElapsedMillis"] as? Number)?.toLong(),
            rxBytes = raw["rxBytes"] as? Long ?: 0,
            txBytes = raw["txBytes"] as? Long ?: 0,
            totalRxBytes = raw["totalRxBytes"] as? Long ?: 0,
            totalTxBytes = raw["totalTxBytes"] as? Long ?: 0,
            tileAdded = raw["tileAdded"] == true,
            connectionError = raw["connectionError"] as? String
        )
        if (recordTraffic) trafficOverlay.recordCumulative(status.totalRxBytes + status.totalTxBytes)
        updateTrafficEstimate()
        // The selection follows whichever known profile's tunnel is actually running.
        profiles.firstOrNull { it.tunnelName == status.tunnelName }?.let { selectedProfileId = it.id }
    }

    // API errors show the server's message. Any other exception shows a generic connection
    // message.
    private fun showError(error: Throwable) {
        message = if (error is ApiException) error.message
        else "Не удалось связаться с сервером. Проверьте подключение."
    }

    // `accountChanged` is computed on the worker so the main-thread post knows whether to wipe the
    // previous account's caches.
    private data class AuthLoginResult(val auth: AuthData, val accountChanged: Boolean)

    // Everything `synchronize` applies and persists after `performSync`, including the etags and
    // the traffic checkpoint.
    private data class SyncResult(
        val session: AuthSession,
        val poolEtag: String?,
        val configsEtag: String?,
        val configRevision: String?,
        val pollAfterSeconds: Long,
        val account: AccountData,
        val profiles: List<VpnProfile>,
        val subscriptionUsable: Boolean,
        val subscriptionExpiresAt: String?,
        val subscriptionPlanName: String?,
        val subscriptionDaysRemaining: Int?,
        val trafficLimitBytes: Long,
        val subscriptionUnlimited: Boolean,
        val deviceId: Long,
        val deviceTrafficBytes: Long,
        val localTrafficCheckpoint: Long,
        val serverTrafficSnapshot: TrafficData?
    )

    // Carries the account and its devices from `selectDevice` to the failure handler of
    // `synchronize`.
    private class DeviceSelectionRequiredException(
        val account: AccountData
    ) : Exception("Требуется выбор устройства")

    // Blank `Build` fields are replaced with placeholders so none of the values sent is empty.
    private fun deviceIdentity(): DeviceIdentity = DeviceIdentity(
        androidId = androidId(),
        manufacturer = Build.MANUFACTURER.ifBlank { "unknown" },
        brand = Build.BRAND.ifBlank { "unknown" },
        model = Build.MODEL.ifBlank { "Android device" },
        osVersion = Build.VERSION.RELEASE.ifBlank { Build.VERSION.SDK_INT.toString() },
        appVersion = BuildConfig.VERSION_NAME
    )

    // The Android ID is trimmed and lower-cased. Anything other than exactly 16 hex characters
    // makes `check` throw `IllegalStateException`, which sign-in reports as the generic error.
    @SuppressLint("HardwareIds")
    private fun androidId(): String {
        val value = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )?.trim()?.lowercase(Locale.ROOT).orEmpty()
        check(value.matches(Regex("^[a-f0-9]{16}$"))) {
            "Не удалось получить корректный Android ID устройства"
        }
        return value
    }

    // The estimate is capped at the limit only for limited plans: with a 5 GiB limit and a 6 GiB
    // estimate, usage reads 5 GiB and remaining 0. Unlimited plans show the full estimate with
    // remaining 0.
    private fun updateTrafficEstimate() {
        val overlayTransferredBytes = trafficOverlay.estimatedTotal()
        traffic30dBytes = if (subscriptionUnlimited || trafficLimitBytes <= 0) {
            overlayTransferredBytes
        } else {
            overlayTransferredBytes.coerceAtMost(trafficLimitBytes)
        }
        trafficRemainingBytes = if (subscriptionUnlimited) 0
        else (trafficLimitBytes - traffic30dBytes).coerceAtLeast(0)
    }

    private companion object {
        /**
         * The traffic poll interval, which also sets how often the overlay records cumulative
         * bytes.
         */
        private const val TRAFFIC_SLICE_MILLIS = 10_000L
        /** Лимит трафика по умолчанию: 5 ГиБ. */
        const val DEFAULT_FREE_TRAFFIC_LIMIT_BYTES: Long = 5L * 1024L * 1024L * 1024L
    }
}

// Lower-case hex of the SHA-256 digest, 64 characters. Metadata keeps only this value for
// comparing accounts.
internal fun accountKey(value: String): String {
    val digest = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray(Charsets.UTF_8))
    return digest.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
}
