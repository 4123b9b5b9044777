package be.pellerel.moun.recording

import java.io.File
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source

/** Corps de requête lu depuis un fichier, qui signale les octets envoyés au fil de l'eau. */
class ProgressBody(
    private val file: File,
    private val contentType: MediaType,
    private val onProgress: (sent: Long, total: Long) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType = contentType

    override fun contentLength(): Long = file.length()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var sent = 0L
        file.source().use { source ->
            while (true) {
                val read = source.read(sink.buffer, 64 * 1024L)
                if (read == -1L) break
                sink.flush()
                sent += read
                onProgress(sent, total)
            }
        }
    }
}
