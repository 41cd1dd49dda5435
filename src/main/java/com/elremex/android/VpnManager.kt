/*
 * Manages a single VPN tunnel on the backend from a process-wide singleton. initialize wires the
 * backend's status and diagnostic callbacks, a network handover coordinator and a network monitor,
 * then starts a 30-second traffic sampler. Public calls such as connect, disconnect, toggle and
 * setIncludedApplications run on one single-thread scheduled executor and report a status map
 * through a callback, so tunnel changes never overlap; backend reads and state changes are also
 * wrapped in backendLock. The profile, the per-app selection, lifetime traffic totals and the
 * connect timestamp live in one private preferences file. Before every connect the config's
 * application directives are rewritten so that only selected, installed, non-blocked apps plus
 * this app use the tunnel. initialize must run before any other call, since appContext and backend
 * are lateinit.
 */
package com.elremex.android

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.service.quicksettings.TileService
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.Locale
import java.util.TreeSet
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.amnezia.awg.backend.GoBackend
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.BadConfigException
import org.amnezia.awg.config.Config

object VpnManager {
    private lateinit var appContext: Context

    private lateinit var backend: GoBackend
    /**
     * Holds the tunnel last brought up by connectInternal, or null when disconnected. It is
     * volatile because the executor, the status callback and callers of status read it on
     * different threads.
     */
    @Volatile private var activeTunnel: ManagedTunnel? = null
    /**
     * These packages are added to the user's selection automatically once installed, and they are
     * listed in installedApplications even when they are system apps.
     */
    private val recommendedApplications = setOf(
        "com.google.android.youtube",
        "com.instagram.android",
        "com.viber.voip",
        "com.whatsapp",
        "org.telegram.messenger",
    )
    /**
     * Because this executor has one thread, connect, disconnect, network refreshes, the traffic
     * sampler and the cleanup queued by onStateChange never run at the same time.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Guards backend calls together with the session counters below. Those counters are plain vars
     * and change only while this lock is held.
     */
    private val backendLock = Any()
    @Volatile private var handshakeConnected = false
    @Volatile private var connectionError: String? = null
    /**
     * Holds the transport generation reported when the handshake last succeeded, or -1 when not
     * connected. The handover's connectivity probe compares it with the current generation.
     */
    @Volatile private var confirmedGeneration = -1L
    private lateinit var networkMonitor: VpnNetworkMonitor
    private lateinit var networkHandover: NetworkHandover<Network>
    /**
     * Lifetime byte counts. They are loaded from preferences in initialize and written back
     * whenever checkpointTrafficLocked sees new traffic.
     */
    @Volatile private var totalRxBytes = 0L; @Volatile private var totalTxBytes = 0L
    /**
     * Bytes counted for the current tunnel session. Every connect and disconnect resets them to
     * zero.
     */
    private var sessionRxBytes = 0L; private var sessionTxBytes = 0L
    /**
     * The last raw cumulative counters read from the backend, used as the baseline for the next
     * delta. They are reset when a network refresh changes the transport generation, so the next
     * reading counts as a whole delta.
     */
    private var observedSessionRx = 0L; private var observedSessionTx = 0L

    @Synchronized
    fun initialize(context: Context) {
        // Makes initialize idempotent. A second call, even with another context, returns before
        // anything is rewired or a second sampler is scheduled; @Synchronized keeps two concurrent
        // first calls apart.
        if (::backend.isInitialized) return
        appContext = context.applicationContext
        totalRxBytes = preferences().getLong("total_rx_bytes", 0L)
        totalTxBytes = preferences().getLong("total_tx_bytes", 0L)
        backend = GoBackend(appContext)
        VpnDiagnostics.initialize(appContext, backend.version)
        // When a diagnostic event carries a numeric generation field, that generation is passed to
        // VpnDiagnostics.transport before the event itself is logged.
        backend.setDiagnosticCallback { event, fields, throwable ->
            (fields["generation"] as? Number)?.toLong()?.let(VpnDiagnostics::transport)
            VpnDiagnostics.event(event, fields, throwable = throwable)
        }
        // A successful handshake records the current transport generation as confirmed and clears
        // any stored error. A lost handshake sets confirmedGeneration back to -1.
        backend.setStatusCallback { connected ->
            handshakeConnected = connected
            confirmedGeneration = if (connected) backend.transportGeneration else -1L
            if (connected) connectionError = null
            VpnDiagnostics.status(connected, backend.transportGeneration, backend.tunInterfaceName)
            // The timestamp is written only on the first handshake after connectInternal or
            // disconnectInternal removed the key, so later re-handshakes do not restart the
            // session timer.
            if (connected && preferences().getLong("connected_at_elapsed_millis", 0L) <= 0L) {
                preferences().edit().putLong("connected_at_elapsed_millis", SystemClock.elapsedRealtime()).apply()
            }
            notifyTile()
        }
        // The arguments, in order, are a scheduler, an invalidate action, the refresh action, a
        // failure logger, a diagnostic sink, a connectivity probe and a callback that sets a
        // user-facing connection error. When each one is invoked is decided by NetworkHandover.
        networkHandover = NetworkHandover<Network>(
            { delayMillis, action ->
                val future = executor.schedule(Runnable { action() }, delayMillis, TimeUnit.MILLISECONDS)
                val cancel: () -> Unit = { future.cancel(false) }
                cancel
            },
            { synchronized(backendLock) { backend.invalidateNetwork() } },
            refresh@{ network ->
                connectionError = null
                synchronized(backendLock) {
                    // Returning from the lambda here makes a refresh with no tunnel, or with a
                    // tunnel that is not UP, a quiet no-op instead of a failure.
                    val current = activeTunnel ?: return@refresh
                    if (backend.getState(current) != Tunnel.State.UP) return@refresh

                    // Traffic on the old transport is counted first, so bytes seen before the
                    // refresh are not lost when the baseline is reset below.
                    checkpointTrafficLocked(current)
                    val generationBeforeRefresh = backend.transportGeneration
                    try {
                        backend.refreshNetwork(current, network)
                    } finally {
                        // This runs in finally so that the baseline is reset even if
                        // refreshNetwork throws after the generation already advanced. The
                        // next checkpoint then takes the backend counters as a fresh delta
                        // instead of subtracting the old baseline.
                        if (backend.transportGeneration != generationBeforeRefresh) {
                            observedSessionRx = 0L
                            observedSessionTx = 0L
                        }
                    }
                }
            },
            {
                VpnDiagnostics.event("transport.recovery_failed", throwable = it)
                Log.w("Nimsy/VPN", "Network recovery failed: ${it.javaClass.simpleName}; retrying")
            },
            { event, fields -> VpnDiagnostics.event(event, fields = fields) },
            {
                // Returns true only when a handshake succeeded on the transport generation that is
                // current now. A handshake confirmed before a refresh changed the generation does
                // not count.
                handshakeConnected && confirmedGeneration == backend.transportGeneration
            },
            {
                // The message is returned by status() as connectionError. It stays until a
                // successful handshake, a connect, a disconnect or a network refresh clears it.
                connectionError = "Сервер не отвечает. Отключите VPN и попробуйте другую локацию."
                notifyTile()
            },
        )
        // The monitor is given the shared executor and feeds each network change into
        // networkHandover.update.
        networkMonitor = VpnNetworkMonitor(appContext, executor, networkHandover::update)
        // Synchronizing at startup makes the included set reflect recommended apps installed or
        // removed since the last sync.
        synchronizeRecommendedApplications()

        // Every 30 seconds, after a first delay of 30 seconds, this logs the raw counters and the
        // handshake age of the active tunnel. It does not touch the session or total counters. The
        // age is seconds since the handshake: a clock of 1000 s and a handshake at 940 give 60,
        // and no handshake gives -1.
        executor.scheduleWithFixedDelay({
            // runCatching is required here, because an exception escaping a scheduleWithFixedDelay
            // task cancels all of its later runs.
            runCatching {
                synchronized(backendLock) {
                    // Returning from the task skips only this tick; the fixed-delay schedule keeps
                    // running.
                    val current = activeTunnel ?: return@scheduleWithFixedDelay
                    val statistics = backend.getStatistics(current)
                    val handshakeAt = backend.getLastHandshake(current)
                    VpnDiagnostics.event("traffic.sample", mapOf(
                        "rx_bytes" to statistics.totalRx(),
                        "tx_bytes" to statistics.totalTx(),
                        "handshake_age_seconds" to
                            if (handshakeAt > 0L) System.currentTimeMillis() / 1000 - handshakeAt else -1L,
                    ))
                }
            }.onFailure { error ->
                VpnDiagnostics.event("traffic.failed", throwable = error)
            }
        }, 30, 30, TimeUnit.SECONDS)
    }

    fun hasSavedProfile(): Boolean {
        val prefs = preferences()
        val name = prefs.getString("profile_name", null)
        val config = prefs.getString("profile_config", null)
        // A profile counts as saved only when both the name and the config are non-blank.
        return !name.isNullOrBlank() && !config.isNullOrBlank()
    }

    /**
     * With updateTraffic true, a traffic checkpoint is taken under backendLock before the counters
     * are read. With false, both the lock and the checkpoint are skipped, as the executor-side
     * callers do right after changing state. Any error reading backend state counts as inactive.
     */
    fun status(updateTraffic: Boolean = true): Map<String, Any?> {
        val current = activeTunnel
        val (active, rxBytes, txBytes) = if (updateTraffic) synchronized(backendLock) {
            val isActive = current?.let { runCatching { backend.getState(it) == Tunnel.State.UP }.getOrDefault(false) } ?: false
            if (current != null && isActive) {
                checkpointTrafficLocked(current)
            }
            Triple(isActive, sessionRxBytes, sessionTxBytes)
        } else {
            Triple(
                current?.let { runCatching { backend.getState(it) == Tunnel.State.UP }.getOrDefault(false) } ?: false,
                sessionRxBytes,
                sessionTxBytes,
            )
        }
        val prefs = preferences()
        // A connection counts as connected only when the tunnel is UP and a handshake has
        // succeeded. A missing timestamp falls back to now and is saved, so the start time stays
        // stable. The value is based on elapsedRealtime and only means something against
        // SystemClock.elapsedRealtime in the same boot.
        val connectedAt = if (active && handshakeConnected) {
            prefs.getLong("connected_at_elapsed_millis", 0L).takeIf { it > 0L }
                ?: SystemClock.elapsedRealtime().also {
                    prefs.edit().putLong("connected_at_elapsed_millis", it).apply()
                }
        } else null
        return mapOf(
            "active" to active,
            "connected" to (active && handshakeConnected),
            "connectionError" to connectionError,
            "name" to (current?.name ?: prefs.getString("profile_name", null)),
            "rxBytes" to rxBytes,
            "txBytes" to txBytes,
            "totalRxBytes" to totalRxBytes,
            "totalTxBytes" to totalTxBytes,
            "connectedAtElapsedMillis" to connectedAt,
            "tileAdded" to prefs.getBoolean("tile_added", false),
        )
    }

    fun connect(
        name: String,
        configText: String,
        diagnosticFields: Map<String, Any?> = emptyMap(),
        callback: (Result<Map<String, Any?>>) -> Unit,
    ) {
        // The work is queued on the executor and the callback also runs there, so callers receive
        // the result on a background thread.
        executor.execute {
            callback(runCatching {
                connectInternal(name, configText, diagnosticFields)
                status(updateTraffic = false)
            })
        }
    }

    @Throws(IOException::class, BadConfigException::class)
    fun saveProfile(name: String, configText: String): Map<String, Any?> {
        val tunnelName = sanitizeName(name)
        // The config is parsed only to validate it: a parse error propagates and nothing is saved.
        // The raw text, not the parsed form, is what gets stored.
        Config.parse(ByteArrayInputStream(configText.toByteArray(Charsets.UTF_8)))
        // commit writes synchronously, so the status and tile refresh that follow already see the
        // new profile.
        preferences().edit()
            .putString("profile_name", tunnelName)
            .putString("profile_config", configText)
            .commit()
        notifyTile()
        return status(updateTraffic = false)
    }

    fun disconnect(callback: (Result<Map<String, Any?>>) -> Unit) {
        executor.execute {
            callback(runCatching {
                disconnectInternal()
                status(updateTraffic = false)
            })
        }
    }

    fun clearProfile(callback: (Result<Unit>) -> Unit) {
        executor.execute {
            callback(runCatching {
                disconnectInternal()
                // Only the saved profile is removed; the app selection and the lifetime traffic
                // totals are kept.
                preferences().edit().remove("profile_name").remove("profile_config").commit()
                activeTunnel = null
            })
        }
    }

    fun toggle(callback: (Result<Map<String, Any?>>) -> Unit) {
        executor.execute {
            callback(runCatching {
                val current = activeTunnel
                // The decision rests on backend state, not on the handshake. An UP tunnel is
                // stopped even if it never handshaked; otherwise the saved profile is connected,
                // failing with a user-facing error when none is saved.
                val active = synchronized(backendLock) {
                    current?.let { backend.getState(it) == Tunnel.State.UP } ?: false
                }
                if (active) {
                    disconnectInternal()
                } else {
                    val prefs = preferences()
                    val name = prefs.getString("profile_name", null)
                    val config = prefs.getString("profile_config", null)
                    if (name.isNullOrBlank() || config.isNullOrBlank()) {
                        error("Сначала выберите сервер в приложении")
                    }
                    connectInternal(name, config)
                }
                status(updateTraffic = false)
            })
        }
    }

    fun includedApplications(): Set<String> {
        val preferences = preferences()
        val stored = preferences.getStringSet("included_applications", emptySet())?.toSet().orEmpty()
        // Entries are dropped when blocked by package or label, which costs one package manager
        // lookup per entry. Set equality ignores order, so the filtered set is written back only
        // when something was actually removed.
        val safeApplications = stored.filterNot(::isApplicationBlockedFromVpn).toSortedSet()
        if (safeApplications != stored) {
            preferences.edit().putStringSet("included_applications", safeApplications).apply()
        }
        return safeApplications
    }

    fun setIncludedApplications(
        packages: Collection<String>,
        callback: (Result<Map<String, Any?>>) -> Unit,
    ) {
        executor.execute {
            callback(runCatching {
                // Blank entries are dropped, but any remaining malformed name fails the whole call
                // before anything is saved. PACKAGE_NAME needs at least two dot-separated
                // segments, so "com.example" passes and "example" fails.
                val normalized = packages.map(String::trim).filter(String::isNotEmpty)
                normalized.forEach { packageName ->
                    require(PACKAGE_NAME.matches(packageName)) { "Недопустимое имя пакета: $packageName" }
                }
                // Blocked packages are dropped silently rather than rejected.
                val safePackages = normalized
                    .filterNot(::isApplicationBlockedFromVpn)
                    .toSortedSet()
                // Written under the lock synchronizeRecommendedApplications holds, so its
                // read-modify-write on another thread cannot overwrite this selection.
                synchronized(this) {
                    preferences().edit().putStringSet("included_applications", safePackages).commit()
                }

                // App routing is written into the config at connect time, so an UP tunnel is
                // reconnected with the saved profile for the new selection to take effect.
                val current = activeTunnel
                val active = synchronized(backendLock) {
                    current?.let { backend.getState(it) == Tunnel.State.UP } ?: false
                }
                if (active) {
                    val savedPreferences = preferences()
                    val name = savedPreferences.getString("profile_name", null)
                    val config = savedPreferences.getString("profile_config", null)
                    check(!name.isNullOrBlank() && !config.isNullOrBlank()) {
                        "Сохранённый VPN-профиль недоступен"
                    }
                    connectInternal(name, config)
                }
                status(updateTraffic = false)
            })
        }
    }

    fun refreshRecommendedApplications(callback: (Result<Boolean>) -> Unit) {
        executor.execute {
            callback(runCatching {
                // The result is true when the selection changed. A reconnect follows only in that
                // case, and reconnectActiveTunnel does nothing unless a tunnel is UP.
                synchronizeRecommendedApplications().also { changed ->
                    if (changed) reconnectActiveTunnel()
                }
            })
        }
    }

    fun installedApplications(): List<Map<String, Any?>> {
        // This function runs on the caller's thread. A reconnect caused by a changed selection is
        // queued on the executor instead of running inline.
        if (synchronizeRecommendedApplications()) {
            executor.execute { reconnectActiveTunnel() }
        }
        val packageManager = appContext.packageManager
        // Candidates are packages holding the INTERNET permission. API 33 and later need the
        // typed-flags overload.
        val internetPermissionPackages = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.getPackagesHoldingPermissions(
                arrayOf(Manifest.permission.INTERNET),
                PackageManager.PackageInfoFlags.of(0L),
            )
        } else {
            packageManager.getPackagesHoldingPermissions(
                arrayOf(Manifest.permission.INTERNET),
                0,
            )
        }
        // Collects the packages that have an activity resolving an https view intent. MATCH_ALL
        // includes every matching activity, not only default ones.
        val visibleApplicationPackages = queryIntentActivitiesCompat(
            packageManager,
            Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com")),
        ).mapTo(mutableSetOf()) { it.activityInfo.packageName }
        return internetPermissionPackages.mapNotNull { packageInfo ->
            val applicationInfo = packageInfo.applicationInfo ?: return@mapNotNull null
            // A package counts as user facing when it is not a system or updated system app,
            // handles the view intent, or is recommended. A preinstalled app with such an activity
            // passes, while a system service without one is dropped.
            val userFacing =
                (applicationInfo.flags and (ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) == 0 ||
                    packageInfo.packageName in visibleApplicationPackages ||
                    packageInfo.packageName in recommendedApplications
            // Disabled apps, this app itself and the hidden system list are dropped even when user
            // facing.
            if (!applicationInfo.enabled || packageInfo.packageName == appContext.packageName ||
                packageInfo.packageName.lowercase() in hiddenSystemApplicationPackages ||
                !userFacing
            ) return@mapNotNull null
            val label = packageManager.getApplicationLabel(applicationInfo).toString()
            if (AppCompatibility.isOwnAppLabel(label)) return@mapNotNull null
            mapOf(
                "packageName" to packageInfo.packageName,
                "label" to label,
                "icon" to drawableToPng(packageManager.getApplicationIcon(applicationInfo)),
                "blockedFromVpn" to isApplicationBlockedFromVpn(packageInfo.packageName, label),
            )
        }.sortedWith(
            compareBy<Map<String, Any?>>(
                { it["blockedFromVpn"] == true },
                { (it["label"] as String).lowercase(Locale.getDefault()) },
                { it["packageName"] as String },
            ),
        )
    }

    fun setTileAdded(added: Boolean) {
        preferences().edit().putBoolean("tile_added", added).apply()
    }

    private fun connectInternal(
        name: String,
        configText: String,
        diagnosticFields: Map<String, Any?> = emptyMap(),
    ) {
        // The steps run in this order: rewrite and parse the config, stop monitoring, reset
        // handshake state, set the initial network, bring the new tunnel up under the lock,
        // restart monitoring if a tunnel is UP, and finally save the profile. Callers run it on
        // the executor.
        VpnDiagnostics.beginSession(diagnosticFields)
        val tunnelName = sanitizeName(name)
        // The rewrite always starts from the raw text, and that unmodified text is what gets saved
        // below. Routing is therefore rebuilt from scratch on every connect.
        val safeConfigText = applyApplicationRouting(configText, includedApplications())
        val config = try {
            Config.parse(ByteArrayInputStream(safeConfigText.toByteArray(Charsets.UTF_8)))
        } catch (error: Exception) {
            VpnDiagnostics.event("connection.failed", mapOf("stage" to "config_parse"), throwable = error)
            throw error
        }
        val tunnel = ManagedTunnel(tunnelName)
        // Monitoring and handover are stopped before the tunnels are switched, so no refresh runs
        // against the tunnel being replaced while setState runs.
        networkMonitor.stop()
        networkHandover.stop()
        handshakeConnected = false
        connectionError = null
        val initialNetwork = networkMonitor.preferredNetwork()
        backend.setInitialUnderlyingNetwork(initialNetwork)
        // commit rather than apply: the old timestamp must be gone before the handshake callback
        // checks for it, or the new session would inherit the previous start time.
        preferences().edit().remove("connected_at_elapsed_millis").commit()
        try {
            synchronized(backendLock) {
                val current = activeTunnel
                val active = current?.let { runCatching { backend.getState(it) == Tunnel.State.UP }.getOrDefault(false) } ?: false
                if (current != null && active) {
                    // Traffic of the tunnel being replaced goes into the totals before the
                    // counters are reset below.
                    checkpointTrafficLocked(current)
                }
                backend.setState(
                    tunnel,
                    Tunnel.State.UP,
                    config,
                )
                // activeTunnel and the counters change only after setState returns. If setState
                // throws, they keep their previous values.
                activeTunnel = tunnel
                sessionRxBytes = 0L; sessionTxBytes = 0L
                observedSessionRx = 0L; observedSessionTx = 0L
            }
        } catch (error: Exception) {
            VpnDiagnostics.event("connection.failed", throwable = error)
            throw error
        } finally {
            // This runs on success and on failure alike. Monitoring restarts whenever the active
            // tunnel ends up UP, which after a failed switch can still be the previous tunnel.
            if (activeTunnel?.let { backend.getState(it) } == Tunnel.State.UP) {
                networkHandover.start(initialNetwork)
                try {
                    networkMonitor.start()
                } catch (error: RuntimeException) {
                    networkHandover.stop()
                    VpnDiagnostics.event("network.monitor_failed", throwable = error)
                    Log.e("Nimsy/VPN", "Cannot observe network changes: ${error.javaClass.simpleName}")
                }
            }
        }
        // The profile is saved only after success. A failure rethrown above skips this and keeps
        // the previous profile.
        preferences().edit()
            .putString("profile_name", tunnelName)
            .putString("profile_config", configText)
            .commit()
        notifyTile()
    }

    private fun disconnectInternal() {
        VpnDiagnostics.status(false, backend.transportGeneration, null)
        VpnDiagnostics.event("connection.disconnect_requested")
        // Monitoring stops before the tunnel goes down, so no refresh races the teardown. With no
        // active tunnel the session state and tile are still reset, so repeated calls end in the
        // same state.
        networkMonitor.stop()
        networkHandover.stop()
        connectionError = null
        val current = activeTunnel
        synchronized(backendLock) {
            if (current != null) {
                if (runCatching { backend.getState(current) == Tunnel.State.UP }.getOrDefault(false)) {
                    checkpointTrafficLocked(current)
                }
                // If setState throws, activeTunnel and the counters keep their values and the
                // exception reaches the caller's callback.
                backend.setState(current, Tunnel.State.DOWN, null)
            }
            activeTunnel = null
            sessionRxBytes = 0L; sessionTxBytes = 0L
            observedSessionRx = 0L; observedSessionTx = 0L
        }
        handshakeConnected = false
        preferences().edit().remove("connected_at_elapsed_millis").apply()
        notifyTile()
    }

    private fun applyApplicationRouting(
        configText: String,
        includedApplications: Set<String>,
    ): String {
        // Drop any existing application directives, then insert the current
        // list right after the [Interface] section header.
        val lines = configText.lines().filterNot { line ->
            val key = line.substringBefore('=', "").trim()
            // The key is the text before the first '=' with whitespace trimmed, so "
            // excludedapplications = x" is removed whatever its case. A line without '=' gives an
            // empty key and is kept.
            key.equals("IncludedApplications", ignoreCase = true) ||
                key.equals("ExcludedApplications", ignoreCase = true)
        }.toMutableList()
        val safeApplications = includedApplications
            .filter { isApplicationInstalled(it) && !isApplicationBlockedFromVpn(it) }
            .toSortedSet()
        // This app's own package is always added, so the set is never empty and the branch below
        // always runs. A config with no [Interface] line therefore always fails.
        val applications = (safeApplications + appContext.packageName).toSortedSet()
        if (applications.isNotEmpty()) {
            val interfaceIndex = lines.indexOfFirst { it.trim().equals("[Interface]", ignoreCase = true) }
            require(interfaceIndex >= 0) { "В VPN-профиле отсутствует секция [Interface]" }
            // For a selection of org.telegram.messenger and this app's package a.b, the inserted
            // line is "IncludedApplications = a.b, org.telegram.messenger", in sorted order.
            lines.add(interfaceIndex + 1, "IncludedApplications = ${applications.joinToString(", ")}")
        }
        // Lines are rejoined with "\n", trailing whitespace is trimmed and exactly one final
        // newline is appended.
        return lines.joinToString("\n").trimEnd() + "\n"
    }

    /**
     * One private preferences file holds the profile, the app selection, traffic totals, the tile
     * flag and the connect timestamp.
     */
    private fun preferences() =
        appContext.getSharedPreferences("vpn_core_tunnel", Context.MODE_PRIVATE)

    /**
     * Adds newly installed recommended applications to the user selection and
     * drops recommended ones that are no longer available, keeping other choices.
     */
    @Synchronized
    private fun synchronizeRecommendedApplications(): Boolean {
        val prefs = preferences()
        val installedRecommended = recommendedApplications
            .filter { isApplicationInstalled(it) && !isApplicationBlockedFromVpn(it) }
            .toSortedSet()
        val previousRecommended = TreeSet(
            prefs.getStringSet("recommended_installed_applications", emptySet())?.toSet().orEmpty(),
        )
        val saved = prefs.getStringSet("included_applications", emptySet())
            ?.toMutableSet() ?: mutableSetOf()
        val safeSaved = saved.filterNotTo(TreeSet()) { isApplicationBlockedFromVpn(it) }
        // Example: previous recommended {A, B}, installed now {B, C}, saved {B, X} gives {B, C,
        // X}. A drops out because it is no longer installed, and C is added as newly installed. A
        // recommended app the user removed stays out while it remains installed, because only new
        // arrivals are added.
        val updated = (safeSaved - (previousRecommended - installedRecommended))
            .plus(installedRecommended - previousRecommended)
            .toSortedSet()
        // The comparison is against the raw saved set, so removing a blocked entry alone also
        // reports a change. Both keys are written on every call, even when nothing changed.
        val changed = updated != saved
        prefs.edit()
            .putStringSet("included_applications", updated)
            .putStringSet("recommended_installed_applications", installedRecommended)
            .commit()
        return changed
    }

    private fun reconnectActiveTunnel() {
        val current = activeTunnel
        val active = synchronized(backendLock) {
            current?.let { runCatching { backend.getState(it) == Tunnel.State.UP }.getOrDefault(false) } ?: false
        }
        // Reconnects with the saved profile only when a tunnel is UP. It calls connectInternal, so
        // callers run it on the executor.
        if (!active) return
        val prefs = preferences()
        val name = prefs.getString("profile_name", null)
        val config = prefs.getString("profile_config", null)
        if (!name.isNullOrBlank() && !config.isNullOrBlank()) {
            connectInternal(name, config)
        }
    }

    /**
     * An app counts as installed when getApplicationInfo succeeds. Any exception, including a
     * missing package, counts as not installed.
     */
    private fun isApplicationInstalled(packageName: String) = runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.packageManager.getApplicationInfo(
                packageName,
                PackageManager.ApplicationInfoFlags.of(0L),
            )
        } else {
            appContext.packageManager.getApplicationInfo(packageName, 0)
        }
    }.isSuccess

    /** Must be called while [backendLock] is held. */
    private fun checkpointTrafficLocked(current: ManagedTunnel) {
        // When statistics cannot be read the checkpoint is skipped and the counters stay
        // unchanged.
        val statistics = runCatching { backend.getStatistics(current) }.getOrNull() ?: return
        val currentRx = statistics.totalRx()
        val currentTx = statistics.totalTx()
        // Statistics are cumulative; add only the increment since the last checkpoint
        // and treat a smaller value as a counter reset.
        val rxDelta = if (currentRx >= observedSessionRx) currentRx - observedSessionRx else currentRx
        val txDelta = if (currentTx >= observedSessionTx) currentTx - observedSessionTx else currentTx
        // Example: with a baseline of 1000, a reading of 1500 adds 500. A later reading of 200 is
        // below the baseline, so all 200 bytes count as new.
        observedSessionRx = currentRx; observedSessionTx = currentTx
        // With no new traffic it returns before touching preferences, so idle polls cause no
        // writes.
        if (rxDelta == 0L && txDelta == 0L) return
        sessionRxBytes += rxDelta; sessionTxBytes += txDelta
        totalRxBytes += rxDelta; totalTxBytes += txDelta
        // apply writes asynchronously; until the write completes, the in-memory totals hold the
        // current values.
        preferences().edit()
            .putLong("total_rx_bytes", totalRxBytes)
            .putLong("total_tx_bytes", totalTxBytes)
            .apply()
    }

    /**
     * The package lists are checked first, so the label lookup, which queries the package manager,
     * runs only when they do not match. If the label cannot be read, only the package lists
     * decide.
     */
    private fun isApplicationBlockedFromVpn(packageName: String): Boolean {
        val normalizedPackage = packageName.lowercase()
        if (normalizedPackage in blockedApplicationPackages ||
            blockedApplicationPrefixes.any(normalizedPackage::startsWith)
        ) return true
        return isApplicationBlockedFromVpn(packageName, applicationLabel(packageName))
    }

    /**
     * All matching is case-insensitive. Packages are checked against exact names and prefixes, and
     * labels by substring, so any label containing a keyword anywhere is blocked.
     */
    private fun isApplicationBlockedFromVpn(packageName: String, label: String): Boolean {
        val normalizedPackage = packageName.lowercase()
        if (normalizedPackage in blockedApplicationPackages ||
            blockedApplicationPrefixes.any(normalizedPackage::startsWith)
        ) return true
        val normalizedLabel = label.lowercase()
        return blockedLabelKeywords.any(normalizedLabel::contains)
    }

    private fun applicationLabel(packageName: String): String = runCatching {
        val applicationInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.packageManager.getApplicationInfo(
                packageName,
                PackageManager.ApplicationInfoFlags.of(0L),
            )
        } else {
            appContext.packageManager.getApplicationInfo(packageName, 0)
        }
        appContext.packageManager.getApplicationLabel(applicationInfo).toString()
    }.getOrDefault("")

    private fun queryIntentActivitiesCompat(
        packageManager: PackageManager,
        intent: Intent,
    ): List<ResolveInfo> {
        val flags = PackageManager.MATCH_ALL
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            packageManager.queryIntentActivities(
                intent,
                PackageManager.ResolveInfoFlags.of(flags.toLong()),
            )
        } else {
            @Suppress("DEPRECATION")
            packageManager.queryIntentActivities(intent, flags)
        }
    }

    private fun drawableToPng(drawable: Drawable): ByteArray {
        // Bitmap drawables are scaled with filtering; any other drawable is drawn onto a new 64x64
        // ARGB canvas. PNG is lossless, so the quality argument of 100 has no effect.
        val bitmap = if (drawable is BitmapDrawable && drawable.bitmap != null) {
            Bitmap.createScaledBitmap(drawable.bitmap, 64, 64, true)
        } else {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).also { icon ->
                val canvas = Canvas(icon)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
            }
        }
        return ByteArrayOutputStream().use { stream ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            stream.toByteArray()
        }
    }

    private fun sanitizeName(name: String): String {
        // Every character outside letters, digits and _=+.- becomes '_', and the result is cut to
        // 15 characters; "My VPN #1" becomes "My_VPN__1". The backend's Tunnel.isNameInvalid then
        // has the final say.
        val tunnelName = name.replace(Regex("[^a-zA-Z0-9_=+.\\-]"), "_").take(15)
        require(tunnelName.isNotBlank() && !Tunnel.isNameInvalid(tunnelName)) {
            "Недопустимое имя VPN-профиля"
        }
        return tunnelName
    }

    private fun notifyTile() {
        runCatching {
            // Asks the system to bind the quick settings tile so it can redraw with the new
            // status. Any failure is ignored.
            TileService.requestListeningState(
                appContext,
                ComponentName(appContext, QuickSettingsTileService::class.java),
            )
        }
    }

    /**
     * The tunnel object handed to the backend. Identity matters, because onStateChange compares it
     * with activeTunnel by reference.
     */
    private class ManagedTunnel(private val tunnelName: String) : Tunnel {
        override fun getName(): String = tunnelName

        override fun onStateChange(newState: Tunnel.State) {
            VpnDiagnostics.event("tunnel.state", mapOf("reason" to newState.name))
            // On DOWN the handshake flag drops at once, but stopping monitoring is queued on the
            // executor. It happens only if this object is still the active tunnel and still DOWN,
            // so a late DOWN from a replaced tunnel cannot stop monitoring for its successor.
            if (newState == Tunnel.State.DOWN) {
                handshakeConnected = false
                executor.execute {
                    if (activeTunnel === this &&
                        backend.getState(this) == Tunnel.State.DOWN
                    ) {
                        networkMonitor.stop()
                        networkHandover.stop()
                    }
                }
            }
            notifyTile()
        }
    }

    /**
     * Lower-case substrings of app labels that keep an app out of the tunnel, matched in
     * isApplicationBlockedFromVpn.
     */
    private val blockedLabelKeywords = setOf(
        "alfa bank",
        "avito",
        "авито",
        "bank",
        "банк",
        "всеинструменты",
        "вконтакте",
        "втб",
        "госключ",
        "госуслуг",
        "детский мир",
        "dns",
        "kazanexpress",
        "kuper",
        "lamoda",
        "hoff",
        "купер",
        "ламода",
        "лемана",
        "магнит маркет",
        "м.видео",
        "мегамаркет",
        "мои документы",
        "мой налог",
        "мфц",
        "мвд",
        "налоги фл",
        "налог",
        "ozon",
        "озон",
        "петрович",
        "росреестр",
        "сбер",
        "ситилинк",
        "спортмастер",
        "фнс",
        "тинькофф",
        "т-банк",
        "эльдорадо",
        "яндекс",
        "wildberries",
    )

    /**
     * Matches two or more segments of letters, digits or underscores joined by dots.
     */
    private val PACKAGE_NAME = Regex("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")

    /**
     * Lower-case package prefixes; any package that starts with one of them is blocked.
     */
    private val blockedApplicationPrefixes = setOf(
        "com.avito.",
        "com.mail.ru.",
        "com.odnoklassniki.",
        "com.oneme.",
        "com.yandex.",
        "com.vk.",
        "com.vkontakte.",
        "com.minsvyaz.",
        "ru.yandex.",
        "ru.fns.",
        "ru.gosuslugi.",
        "ru.gov.",
        "ru.mvd.",
        "ru.mos.",
        "ru.nalog.",
        "ru.ok.",
        "ru.oneme.",
        "ru.pfr.",
        "ru.rosreestr.",
        "ru.rustore.",
        "ru.sberbank.",
        "ru.sfr.",
        "ru.vk.",
    )

    /**
     * Exact lower-case package names that are blocked from the tunnel.
     */
    private val blockedApplicationPackages = setOf(
        "com.avito.android",
        "com.idamob.tinkoff.android",
        "com.lamoda.lite",
        "com.openbank",
        "com.sportmaster.app",
        "com.vkontakte.android",
        "com.wildberries.ru",
        "logo.com.mbanking",
        "ru.alfabank.mobile.android",
        "ru.akbars.mobile",
        "ru.bankuralsib.mb.android",
        "ru.gazprombank.android.mobilebank.app",
        "ru.gnivc.personcabinet",
        "ru.citilink",
        "ru.detmir",
        "ru.dns.shop.android",
        "ru.eldorado.android",
        "ru.gosuslugi.auto",
        "ru.gosuslugi.goskey",
        "ru.homecredit.mycredit",
        "ru.kazanexpress.android",
        "ru.lemanapro.mobile",
        "ru.letobank.prometheus",
        "ru.mtsbank.mobile",
        "ru.mvideo",
        "ru.oneme.app",
        "ru.onlinetrade",
        "ru.otpbank.mobile",
        "ru.ozon.app.android",
        "ru.raiffeisennews",
        "ru.rencredit.app",
        "ru.rncb.dbo",
        "ru.rosbank.android",
        "ru.rostel",
        "ru.sberbankmobile",
        "ru.sbermarket",
        "ru.sbermegamarket",
        "ru.sovcomcard.halva.v1",
        "ru.ucb.android",
        "ru.vseinstrumenti.mobile",
        "ru.vtb24.mobilebanking.android",
        "ru.instamart",
    )

    /**
     * Packages left out of installedApplications even when they pass the user-facing test,
     * compared in lower case.
     */
    private val hiddenSystemApplicationPackages = setOf(
        "com.android.contacts",
        "com.android.dialer",
        "com.android.settings",
        "com.android.systemui",
        "com.google.android.contacts",
        "com.google.android.dialer",
        "com.google.android.permissioncontroller",
        "com.google.android.providers.media.module",
    )
}
