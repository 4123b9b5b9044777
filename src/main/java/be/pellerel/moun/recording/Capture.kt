/*
 * Capture holds one recording session with its timed notes and photos, and serializes as a whole.
 * It derives a display title and builds the Base64 metadata header for uploading the file. The
 * companion picks the upload MIME type from the file name.
 */
package be.pellerel.moun.recording

import android.util.Base64
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Format
import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class Capture(
    val id: String,
    val kind: String,
    val fileName: String,
    val startedAt: Long, // epoch millis
    val durationS: Double,
    val title: String = "",
    val template: String = "",
    val denoise: Boolean = false,
    val notes: List<LiveNote> = emptyList(),
    val photos: List<LivePhoto> = emptyList(),
    val sourceName: String? = null,
) {
    @Serializable
    data class LiveNote(val atS: Double, val text: String = "", val kind: String = "text") {
        /**
         * Only the exact kind "highlight" counts, so the default "text" and any other value are
         * false.
         */
        val isHighlight: Boolean get() = kind == "highlight"
    }

    @Serializable
    data class LivePhoto(val atS: Double, val fileName: String)

    val started: Instant get() = Instant.ofEpochMilli(startedAt)

    /** Titre affiché : titre saisi, sinon « Note/Réunion du date à heure ». */
    val displayTitle: String
        get() = if (title.isEmpty())
            (if (kind == "note") "Note" else "Réunion") + " du " +
                Format.short(started) + " à " + Format.time(started)
        else title

    /** En-tête meta : JSON encodé en Base64 URL-safe, sans padding, pour l'upload. */
    fun metaHeader(): String {
        val meta = buildMap<String, Any> {
            put("kind", kind)
            // Any non-null sourceName, even an empty one, marks the capture as "upload".
            put("source", if (sourceName == null) "android" else "upload")
            put("recordedAt", started.toString())
            put("template", template)
            put("denoise", denoise)
            // Every kind except "note" asks for diarization.
            put("diarize", kind != "note")
            put("liveNotes", notes.map { n ->
                buildMap<String, Any> {
                    put("atS", n.atS); put("kind", n.kind)
                    // Empty text leaves the key out entirely instead of sending an empty string.
                    if (n.text.isNotEmpty()) put("text", n.text)
                }
            })
            if (title.isNotEmpty()) put("title", title)
        }
        val raw = (Api.toJson(meta).toString()).toByteArray()
        // NO_WRAP keeps the encoded value on one line, which a single header value needs.
        return Base64.encodeToString(raw, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    }

    companion object {
        /**
         * Only the text after the last dot counts, lowercased, so "Call.OPUS" gives "audio/ogg". A
         * name with no dot, or an unlisted extension such as m4a, falls back to "audio/mp4".
         */
        fun contentType(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "aac" -> "audio/aac"
            "mp4" -> "video/mp4"
            "mov" -> "video/quicktime"
            "mkv" -> "video/x-matroska"
            "flac" -> "audio/flac"
            "ogg", "oga", "opus" -> "audio/ogg"
            "3gp" -> "audio/3gpp"
            "amr" -> "audio/amr"
            "webm" -> "audio/webm"
            else -> "audio/mp4"
        }
    }
}
