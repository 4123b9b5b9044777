package be.pellerel.moun.recording

import android.content.Context
import be.pellerel.moun.data.Api
import kotlinx.serialization.builtins.ListSerializer
import java.io.File

/**
 * LE DOSSIER MOUN
 *
 * Toutes les captures vivent ici, dans le stockage privé de l'application : hors de portée de la
 * galerie et des autres applications. Un fichier `captures.json` tient l'index.
 */
object CaptureStore {

    /**
     * Every member below fails until init has run.
     */
    private lateinit var dir: File
    private val lock = Any()

    /** À appeler une fois au démarrage, avant tout le reste. */
    fun init(context: Context) {
        dir = File(context.filesDir, "captures").apply { mkdirs() }
    }

    val folder: File get() = dir

    fun file(name: String): File = File(dir, name)

    private val manifest: File get() = File(dir, "captures.json")
    private val serializer = ListSerializer(Capture.serializer())

    /**
     * A missing or unreadable manifest reads as an empty list, not an error.
     */
    fun all(): List<Capture> = synchronized(lock) {
        runCatching {
            Api.json.decodeFromString(serializer, manifest.readText())
        }.getOrDefault(emptyList())
    }

    fun get(id: String): Capture? = all().firstOrNull { it.id == id }

    fun save(capture: Capture) {
        // all() takes the same lock again. JVM monitors are reentrant, so this does not deadlock.
        synchronized(lock) {
            // At most one entry per id is kept, and an updated capture moves to the end.
            val list = all().filter { it.id != capture.id } + capture
            write(list)
        }
    }

    fun delete(capture: Capture) {
        synchronized(lock) {
            file(capture.fileName).delete()
            capture.photos.forEach { file(it.fileName).delete() }
            write(all().filter { it.id != capture.id })
        }
    }

    /**
     * Callers hold lock. The list goes to a temp file that is renamed over the manifest, so the
     * old index is never edited in place.
     */
    private fun write(list: List<Capture>) {
        val tmp = File(dir, "${manifest.name}.tmp")
        tmp.writeText(Api.json.encodeToString(serializer, list))
        tmp.renameTo(manifest)
    }
}
