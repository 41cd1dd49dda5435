/*
 * The app's diagnostics entry point. Nothing is recorded until the user agrees in Settings; with
 * consent, each event is sanitised by DiagnosticEvents and appended to an encrypted journal in the
 * no-backup directory under the signed-in account's scope (a digest of the e-mail, never the
 * e-mail). VpnDiagnosticUploader sends the journal only through the tunnel leased by status(true).
 * While consent holds, AmneziaWG's log lines are read from logcat and turned into events.
 */
package com.elremex.android

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import com.elremex.android.data.KeystoreCrypto
import com.elremex.android.data.SecureSessionStore
import java.io.File
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

object VpnDiagnostics {
    private const val PREFERENCES = "nimsy_diagnostics"
    private const val KEY_CONSENT = "consent"
    private const val KEY_INSTALLATION = "installation_id"

    private val lock = Any()
    private var application: Context? = null
    private var preferences: SharedPreferences? = null
    private var journal: DiagnosticJournal? = null
    @Volatile private var uploader: VpnDiagnosticUploader? = null
    private var collector: Process? = null

    @Volatile private var consentGiven = false
    @Volatile private var scope = ""
    @Volatile private var session = ""
    @Volatile private var generation = 0L
    // The tunnel of the last status(true), so a new consent or account can lease it again.
    @Volatile private var leased: Pair<Long, String>? = null

    /** Whether the user has agreed to diagnostics; read by the Settings card. */
    val consent: Boolean get() = consentGiven

    @Synchronized
    fun initialize(context: Context, backendVersion: String) {
        val appContext = context.applicationContext
        // One application per process; a host that starts another application (a test) rewires.
        if (application === appContext) return
        application = appContext
        uploader?.invalidate()
        stopCollector()
        leased = null
        val prefs = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        val installation = prefs.getString(KEY_INSTALLATION, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_INSTALLATION, it).apply() }
        val crypto = KeystoreCrypto()
        val newJournal = DiagnosticJournal(File(appContext.noBackupFilesDir, "diagnostics"), crypto::encrypt, crypto::decrypt)
        synchronized(lock) {
            journal = newJournal
            consentGiven = prefs.getBoolean(KEY_CONSENT, false)
            preferences = prefs
        }
        scope = SecureSessionStore(appContext).load()?.email?.let(::accountScope).orEmpty()
        val app = JSONObject().put("version", BuildConfig.VERSION_NAME).put("sdk", Build.VERSION.SDK_INT)
        uploader = VpnDiagnosticUploader(appContext, newJournal, installation, app, { scope }, { consentGiven })
        event("process.started", mapOf("backend_version" to backendVersion))
        if (consentGiven) startCollector()
    }

    /** Saves the user's choice and returns whether it was saved; turning it off clears the journal. */
    fun setConsent(enabled: Boolean): Boolean {
        val saved = synchronized(lock) {
            val prefs = preferences ?: return false
            if (!prefs.edit().putBoolean(KEY_CONSENT, enabled).commit()) return false
            consentGiven = enabled
            if (!enabled) runCatching { journal?.clear() }.isSuccess else true
        }
        if (enabled) {
            startCollector()
            lease()
        } else {
            uploader?.invalidate()
            stopCollector()
        }
        return saved
    }

    fun event(name: String, fields: Map<String, Any?> = emptyMap(), throwable: Throwable? = null) {
        if (!consentGiven) return
        val values = if (throwable == null) fields else fields + DiagnosticEvents.error(throwable)
        val payload = DiagnosticEvents.sanitize(name, values)
            .put("event", name)
            .put("time_ms", System.currentTimeMillis())
            .put("session_id", session)
            .put("transport_generation", generation)
        synchronized(lock) {
            if (!consentGiven) return
            runCatching { journal?.append(scope, payload) }
                .onFailure { Log.w("Nimsy/Diagnostics", "Journal write failed: ${it.javaClass.simpleName}") }
        }
    }

    fun transport(generation: Long) {
        this.generation = generation
    }

    /** A confirmed tunnel leases the uploader for this session; anything else withdraws the lease. */
    fun status(connected: Boolean, generation: Long, tunName: String?) {
        this.generation = generation
        if (connected && !tunName.isNullOrEmpty()) {
            leased = generation to tunName
            lease()
        } else {
            leased = null
            uploader?.invalidate()
        }
    }

    fun beginSession(fields: Map<String, Any?>) {
        session = UUID.randomUUID().toString()
        event("connection.requested", fields)
    }

    fun accountChanged(email: String?) {
        val next = email?.let(::accountScope).orEmpty()
        if (next == scope) return
        scope = next
        synchronized(lock) { runCatching { journal?.discardOtherAccounts(next) } }
        event("account.changed", mapOf("signed_in" to next.isNotEmpty()))
        lease()
    }

    /** SHA-256 of the trimmed, lower-cased e-mail in hex; empty for no e-mail. */
    fun accountScope(email: String): String {
        val normalised = email.trim().lowercase(Locale.ROOT)
        if (normalised.isEmpty()) return ""
        return accountKey(normalised)
    }

    private fun lease() {
        val (leasedGeneration, tun) = leased ?: return
        uploader?.eligible(session, leasedGeneration, tun)
    }

    private fun startCollector() {
        synchronized(lock) {
            if (collector != null || preferences == null) return
            val process = try {
                ProcessBuilder("logcat", "-v", "tag", "-T", "1").redirectErrorStream(true).start()
            } catch (error: Exception) {
                event("collector.failed", throwable = error)
                return
            }
            collector = process
            Thread({ collect(process) }, "VpnLogCollector").apply { isDaemon = true }.start()
        }
    }

    private fun collect(process: Process) {
        try {
            process.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { line -> DiagnosticEvents.native(line)?.let { (name, fields) -> event(name, fields) } }
            }
            if (collector === process) event("collector.stopped")
        } catch (error: Exception) {
            if (collector === process) event("collector.failed", throwable = error)
        } finally {
            synchronized(lock) { if (collector === process) collector = null }
        }
    }

    private fun stopCollector() {
        synchronized(lock) { collector.also { collector = null } }?.destroy()
    }
}
