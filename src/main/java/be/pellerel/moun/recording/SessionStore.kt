/*
 * Persists capture sessions as JSON manifests beside their numbered audio chunk files in one
 * directory, with a shared lock serializing file access and a counter flow set after each write or
 * delete. init must run before any other member, because dir is lateinit. save and update write a
 * temporary file and rename it over the manifest, and reads skip manifests that fail to decode.
 */
package be.pellerel.moun.recording

import android.content.Context
import be.pellerel.moun.data.Api
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * Sessions persisted app-side. Layout in `files/captures/sessions`:
 *   <clientKey>.json      manifest (CaptureSession)
 *   <clientKey>-00000.m4a chunk files
 * Photos live in CaptureStore; a session only references them by file name.
 */
object SessionStore {
    private lateinit var dir: File
    private val lock = Any()

    /** Bumped on every change so observers can refresh. */
    val changed = MutableStateFlow(0L)

    fun init(context: Context) {
        dir = File(context.filesDir, "captures/sessions").apply { mkdirs() }
    }

    val folder: File get() = dir
    /**
     * The sequence number is zero-padded to five digits, so seq 7 gives "<clientKey>-00007.m4a"
     * and names sort in sequence order.
     */
    fun chunkFile(clientKey: String, seq: Int) = File(dir, "$clientKey-%05d.m4a".format(seq))
    private fun manifest(clientKey: String) = File(dir, "$clientKey.json")

    /**
     * An undecodable manifest is dropped instead of failing the whole list.
     */
    fun all(): List<CaptureSession> = synchronized(lock) {
        (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { runCatching { Api.json.decodeFromString<CaptureSession>(it.readText()) }.getOrNull() }
            .sortedBy { it.startedAt }
    }

    fun get(clientKey: String): CaptureSession? = synchronized(lock) {
        manifest(clientKey).takeIf { it.exists() }?.let {
            runCatching { Api.json.decodeFromString<CaptureSession>(it.readText()) }.getOrNull()
        }
    }

    fun save(session: CaptureSession) {
        synchronized(lock) {
            val tmp = File(dir, "${session.clientKey}.json.tmp")
            tmp.writeText(Api.json.encodeToString(session))
            tmp.renameTo(manifest(session.clientKey))
        }
        changed.value = System.currentTimeMillis()
    }

    fun update(clientKey: String, change: (CaptureSession) -> CaptureSession): CaptureSession? {
        // get takes the same lock again, which synchronized allows on one thread; a missing
        // manifest yields null and skips the change bump.
        val updated = synchronized(lock) {
            get(clientKey)?.let(change)?.also {
                val tmp = File(dir, "${clientKey}.json.tmp")
                tmp.writeText(Api.json.encodeToString(it))
                tmp.renameTo(manifest(clientKey))
            }
        }
        if (updated != null) changed.value = System.currentTimeMillis()
        return updated
    }

    fun delete(clientKey: String) {
        synchronized(lock) {
            get(clientKey)?.photos?.forEach { CaptureStore.file(it.fileName).delete() }
            // The prefix match removes the manifest, its chunks and any leftover .tmp file, since
            // all names start with the key.
            dir.listFiles { f -> f.name.startsWith(clientKey) }?.forEach { it.delete() }
        }
        changed.value = System.currentTimeMillis()
    }

    /** Sessions not yet registered with the server (no recording id). */
    fun pending(): List<CaptureSession> = all().filter { it.recordingId == null }
}
