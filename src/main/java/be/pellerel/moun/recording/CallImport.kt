package be.pellerel.moun.recording

import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.os.Build
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import be.pellerel.moun.data.Session
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * L'ENREGISTREUR D'APPELS INTÉGRÉ
 *
 * Moun va chercher les enregistrements d'appels là où les enregistreurs des téléphones les rangent.
 * WorkManager appelle [scan] de temps en temps, et aussitôt qu'un nouveau fichier arrive grâce au
 * déclenchement sur contenu média. Moun le copie dans son dossier privé et l'envoie ; l'audio
 * public original n'est jamais touché.
 */
object CallImport {

    /**
     * Unique names let later calls find, replace or cancel the same queued work instead of adding
     * duplicates.
     */
    private const val PERIODIC = "call-import-periodic"
    private const val ON_CHANGE = "call-import-onchange"

    /** Les endroits où les enregistreurs connus rangent les appels. Chemins relatifs au stockage principal. */
    private val FOLDERS = listOf(
        "Recordings/Call/",
        "Call/",
        "MIUI/sound_recorder/call_rec/",
        "Recordings/Call recordings/",
        "Music/Recordings/Call Recordings/",
        "Record/Call/"
    )

    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, permission) ==
            PackageManager.PERMISSION_GRANTED

    val permission: String
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) android.Manifest.permission.READ_MEDIA_AUDIO
        else android.Manifest.permission.READ_EXTERNAL_STORAGE

    var enabled: Boolean
        get() = Session.prefsStore.getBoolean("calls.enabled", false)
        private set(v) { Session.prefsStore.edit().putBoolean("calls.enabled", v).apply() }

    /** Seuls les appels ajoutés après l'activation sont importés. */
    private var since: Long
        get() = Session.prefsStore.getLong("calls.since", 0)
        set(v) { Session.prefsStore.edit().putLong("calls.since", v).apply() }

    /**
     * Entries are "id:size". On write only the 300 with the highest ids, the newest files, are kept.
     */
    private var done: Set<String>
        get() = Session.prefsStore.getStringSet("calls.done", emptySet()) ?: emptySet()
        set(v) {
            // On ne garde que les plus récents.
            Session.prefsStore.edit()
                .putStringSet("calls.done", v.sortedBy { it.substringBefore(':').toLong() }.takeLast(300).toSet())
                .apply()
        }

    /** Active l'import à partir de maintenant. */
    fun enable(context: Context) {
        enabled = true
        // In seconds, like MediaStore DATE_ADDED, which the scan compares it against.
        since = System.currentTimeMillis() / 1000
        schedule(context)
    }

    fun disable(context: Context) {
        enabled = false
        val wm = WorkManager.getInstance(context)
        // Both are cancelled, otherwise the change-triggered worker would re-arm itself.
        wm.cancelUniqueWork(PERIODIC)
        wm.cancelUniqueWork(ON_CHANGE)
    }

    /** (Re) programme les passages automatiques. */
    fun schedule(context: Context) {
        // The worker calls this after each change-triggered pass, so disabling stops the chain
        // here.
        if (!enabled) return
        val wm = WorkManager.getInstance(context)
        // KEEP leaves an existing periodic job alone, so rescheduling does not restart its
        // 15-minute period.
        wm.enqueueUniquePeriodicWork(
            PERIODIC, ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequest.Builder(CallImportWorker::class.java, 15, TimeUnit.MINUTES).build()
        )
        // Et chaque fois que le MediaStore change : un appel qui finit déclenche le passage.
        val onChange = OneTimeWorkRequest.Builder(CallImportWorker::class.java)
            .setInputData(Data.Builder().putBoolean("onChange", true).build())
            .setConstraints(
                Constraints.Builder()
                    .addContentUriTrigger(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, true)
                    .setTriggerContentUpdateDelay(20, TimeUnit.SECONDS) // on laisse l'écriture finir
                    .build()
            ).build()
        // REPLACE swaps any pending trigger for this new one, so at most one waits at a time.
        wm.enqueueUniqueWork(ON_CHANGE, ExistingWorkPolicy.REPLACE, onChange)
    }

    /**
     * Passe en revue les enregistrements d'appels inédits et envoie ceux qui sont bons.
     * Appelé depuis le worker. Renvoie le nombre d'envois lancés.
     */
    fun scan(context: Context): Int {
        if (!enabled || !hasPermission(context)) return 0
        // Rien n'est importé sans le consentement à l'IA.
        if (Session.aiConsent.value != true) return 0
        // Only one pass runs at a time, whether periodic or change-triggered. An overlapping call
        // returns 0 at once rather than waiting.
        if (!scanning.compareAndSet(false, true)) return 0
        return try {
            scanNow(context)
        } catch (e: Exception) {
            Log.w("moun", "Import des appels : ${e.message}")
            0
        } finally {
            scanning.set(false)
        }
    }

    private val scanning = AtomicBoolean(false)

    private fun scanNow(context: Context): Int {
        val resolver = context.contentResolver
        // Le dossier d'un fichier ne se lit pas de la même façon ($DATA avant Android 10).
        val folderCol =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) MediaStore.Audio.Media.RELATIVE_PATH
            else MediaStore.Audio.Media.DATA

        val proj = arrayOf(
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DATE_ADDED,
            MediaStore.Audio.Media.DATE_MODIFIED,
            MediaStore.Audio.Media.SIZE,
            folderCol
        )
        val selection = "${MediaStore.Audio.Media.DATE_ADDED} >= ? AND (" +
            FOLDERS.joinToString(" OR ") { "$folderCol LIKE ?" } + ")"
        // Arguments must follow the placeholders: since first, then one pattern per folder in
        // FOLDERS order. From Android 10, RELATIVE_PATH must start with the folder, e.g.
        // "Recordings/Call/%". Before that, DATA is a full path, e.g. "%/Recordings/Call/%".
        val args = arrayOf(since.toString()) + FOLDERS.map { f ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) "$f%" else "%/$f%"
        }

        val seen = done.toMutableSet()
        // Once the list is full, files older than its oldest entry were sent and then forgotten.
        val oldest = if (seen.size >= 300) seen.minOf { it.substringBefore(':').toLong() } else 0L
        var sent = 0
        val now = System.currentTimeMillis() / 1000
        // Du plus ancien au plus récent.
        resolver.query(
            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, proj, selection, args,
            "${MediaStore.Audio.Media.DATE_ADDED} ASC"
        )?.use { cursor ->
            while (cursor.moveToNext()) {
                // Column indexes follow the order of proj.
                val id = cursor.getLong(0)
                val added = cursor.getLong(2)
                val modified = cursor.getLong(3)
                val size = cursor.getLong(4)

                // La clé associe l'identifiant et la taille.
                val key = "$id:$size"
                // Matching on the id prefix skips a file already sent even if its size has since
                // changed.
                if (seen.any { it.startsWith("$id:") }) continue // déjà transcrit, peu importe la taille
                if (id < oldest) continue

                // Seconds. With now 1000 and modified 990, the file is skipped. It is not
                // recorded, so a later pass picks it up.
                if (now - modified < 15) continue // trop frais : le fichier est peut-être encore écrit
                if (size < 2048) continue         // moins de 2 Ko, ce n'est pas un appel

                val name = cursor.getString(1) ?: "appel.m4a"
                val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id)
                val uuid = UUID.randomUUID().toString()
                // A random name keeps private copies from colliding. The extension comes from the
                // source name, or "m4a" when it has none.
                val dest = CaptureStore.file("$uuid.${name.substringAfterLast('.', "m4a")}")
                val copied = runCatching {
                    resolver.openInputStream(uri)!!.use { input ->
                        dest.outputStream().use { input.copyTo(it) }
                    }
                }
                // The key is not recorded, so the next pass tries this file again.
                if (copied.isFailure) continue

                val duration = runCatching {
                    val mmr = MediaMetadataRetriever()
                    try {
                        mmr.setDataSource(dest.absolutePath)
                        mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toDoubleOrNull()
                    } finally {
                        mmr.close()
                    }
                }.getOrNull()?.div(1000) ?: 0.0

                val capture = Capture(
                    id = uuid,
                    kind = RecordKind.Meeting.raw,
                    fileName = dest.name,
                    startedAt = added * 1000,
                    durationS = duration,
                    title = callTitle(name),
                    sourceName = name
                )
                Uploads.send(context, capture)
                seen.add(key)
                sent++
            }
        }
        // Saved once, after the whole pass.
        done = seen
        return sent
    }

    private fun callTitle(file: String): String {
        val base = file.substringBeforeLast('.')
        // Les enregistreurs ajoutent la date et l'heure au nom, on garde ce qui sert à quelqu'un.
        val clean = base.replace(Regex("[_ ]\\d{6}[_ ]\\d{4,6}$"), "").replace('_', ' ').trim()
        // Case-insensitive. Names already starting with "appel" or "call" are kept as they are.
        return if (clean.lowercase().startsWith("appel") || clean.lowercase().startsWith("call")) clean
        else "Appel $clean"
    }
}
