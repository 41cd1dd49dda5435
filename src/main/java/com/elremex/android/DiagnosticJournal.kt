/*
 * Keeps an encrypted on-disk queue of diagnostic events and hands them out in batches that must be
 * acknowledged. append stores each event in its own file, named by a rising counter, so sorting
 * the names gives arrival order. nextBatch gathers one scope's oldest events and saves them in
 * pending.enc, which is handed out again until acknowledge deletes its files. trim enforces age,
 * size and count limits, and the synchronized methods share the counter and the files.
 */
package com.elremex.android

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

class DiagnosticJournal(
    private val directory: File,
    private val encrypt: (String) -> String,
    private val decrypt: (String) -> String,
    private val now: () -> Long = System::currentTimeMillis,
    private val maxBytes: Long = 8_388_608L,
    private val maxAgeMs: Long = 7L * 24L * 60L * 60L * 1000L
) {
    data class Batch(val id: String, val payload: String, val count: Int, val files: List<String>)

    private val pending = File(directory, "pending.enc")
    private var order = 0L

    init {
        check(directory.isDirectory || directory.mkdirs())
        // Resumes from the highest existing event name, so a restarted journal never reuses a name
        // or sorts a new event before old ones.
        order = events().mapNotNull { it.name.substringBefore('.').toLongOrNull() }.maxOrNull() ?: 0L
    }

    @Synchronized
    fun append(scope: String, event: JSONObject): Int {
        val line = JSONObject().put("scope", scope).put("event", event).toString()
        // Follows the clock but always increases: with order 1000 and now() at 990, the name
        // becomes 1001. Padding to 20 digits makes name order match numeric order.
        order = max(order + 1, now())
        val file = File(directory, "${order.toString().padStart(20, '0')}.event")
        file.atomicWrite(encrypt(line))
        // Stamps the injected clock so that trim's age check uses the same time source.
        file.setLastModified(now())
        return trim()
    }

    // Drops the pending batch and every queued event that belongs to another scope or can't be read.
    @Synchronized
    fun discardOtherAccounts(scope: String) {
        val pendingScope = runCatching { JSONObject(decrypt(pending.readText())).getString("scope") }.getOrNull()
        if (pendingScope != scope) pending.delete()
        for (file in events()) {
            val fileScope = runCatching { JSONObject(decrypt(file.readText())).getString("scope") }.getOrNull()
            if (fileScope != scope) file.delete()
        }
    }

    @Synchronized
    fun nextBatch(scope: String, installation: String, app: JSONObject, limit: Int = 128): Batch? {
        trim()
        // A previously prepared batch for the same scope is handed out again until acknowledged.
        if (pending.exists()) {
            val saved = runCatching { JSONObject(decrypt(pending.readText())) }.getOrNull()
            if (saved?.optString("scope") == scope) {
                runCatching { return saved.decodeBatch() }
            }
            pending.delete()
        }

        val names = mutableListOf<String>()
        val events = JSONArray()
        val id = UUID.randomUUID().toString()
        val payload = JSONObject()
            .put("schema_version", 1)
            .put("batch_id", id)
            .put("installation_id", installation)
            .put("app", app)
            .put("events", events)

        for (file in events()) {
            val item = runCatching { JSONObject(decrypt(file.readText())) }.getOrNull()
            if (item == null) {
                file.delete()
                continue
            }
            if (item.getString("scope") != scope) continue
            events.put(item.getJSONObject("event"))
            // Measures the whole serialized payload after each addition; an event that pushes it
            // past 256 KiB is taken back out and left for a later batch.
            if (payload.toString().toByteArray().size > 256 * 1024) {
                events.remove(events.length() - 1)
                break
            }
            names += file.name
            // The limit is clamped, so 0 yields one event and 500 yields 128.
            if (names.size >= limit.coerceIn(1, 128)) break
        }
        if (names.isEmpty()) return null

        val saved = JSONObject()
            .put("scope", scope)
            .put("id", id)
            .put("payload", payload.toString())
            .put("count", events.length())
            .put("files", JSONArray(names))
        pending.atomicWrite(encrypt(saved.toString()))
        return saved.decodeBatch()
    }

    @Synchronized
    fun acknowledge(id: String, count: Int): Boolean {
        if (!pending.exists()) return false
        val saved = JSONObject(decrypt(pending.readText())).decodeBatch()
        // Both id and count must match the saved batch, so a stale acknowledgement deletes
        // nothing.
        if (saved.id != id || saved.count != count) return false
        saved.files.forEach { File(directory, it).delete() }
        check(pending.delete())
        return true
    }

    @Synchronized
    fun repackage() {
        // The next nextBatch call then builds a fresh batch with a new id from the events still
        // queued.
        pending.delete()
    }

    @Synchronized
    fun clear() {
        directory.listFiles().orEmpty()
            .filter { it.isFile && (it.name.endsWith(".event") || it.name.endsWith(".tmp") || it.name == "pending.enc") }
            .forEach { check(it.delete()) { "Could not clear diagnostic queue" } }
    }

    private fun JSONObject.decodeBatch(): Batch {
        val names = getJSONArray("files")
        return Batch(
            getString("id"),
            getString("payload"),
            getInt("count"),
            (0 until names.length()).map { names.getString(it) }
        )
    }

    private fun events(): List<File> =
        directory.listFiles { file -> file.name.endsWith(".event") }.orEmpty().sortedBy(File::getName)

    // Removes expired events, and the oldest ones while the queue is over its size or count budget.
    private fun trim(): Int {
        val files = events()
        val oldest = now() - maxAgeMs
        // Trims to 768 KiB below the ceiling, but never below half of it: the default 8 MiB gives
        // 7,602,176 bytes, while 1 MiB gives 524,288.
        val target = (maxBytes - 768 * 1024).coerceAtLeast(maxBytes / 2)
        var bytes = files.sumOf(File::length)
        var count = files.size
        var removed = 0
        for (file in files) {
            // Walks oldest first; an expired file is dropped even after the queue is back under
            // budget.
            if (file.lastModified() >= oldest && bytes <= target && count <= 6_000) continue
            val length = file.length()
            if (file.delete()) {
                bytes -= length
                count -= 1
                removed += 1
            }
        }
        // The saved batch may list files that were just deleted, so it is dropped and rebuilt on
        // the next call.
        if (removed > 0) pending.delete()
        return removed
    }

    private fun File.atomicWrite(text: String) {
        val temporary = File(directory, "$name.tmp")
        try {
            temporary.outputStream().use {
                it.write(text.toByteArray())
                // Syncs the temporary file before the atomic rename replaces the target; the
                // finally block deletes the temporary file when the move fails.
                it.fd.sync()
            }
            Files.move(
                temporary.toPath(),
                toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING
            )
        } finally {
            temporary.delete()
        }
    }
}
