// Stand-in for the device microphone under Robolectric: a shadow of android.media.MediaRecorder that writes what it "hears" (the words given to say) as a WAV file to the file MediaRecorder was given.
package stubs.mic

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder as FrameworkShadow
import stubs.server.wavOf

/**
 * Registered in src/test/resources/robolectric.properties. The file lasts as long as the recorder
 * ran (Robolectric's clock, pauses excluded): 8 kHz 16-bit mono, a tone while words were said,
 * silence otherwise; the words ride in the WAV's INFO comment, which the stand-in server "hears".
 */
@Implements(MediaRecorder::class)
class ShadowMediaRecorder : FrameworkShadow() {
    companion object {
        private const val RATE = 8000
        private val said = StringBuilder()

        /** Words said near the phone; the next file the microphone closes carries them. */
        @JvmStatic
        fun say(words: String) = synchronized(said) { said.append(if (said.isEmpty()) words else " $words") }

        private fun take(): String? = synchronized(said) { said.toString().also { said.clear() } }.takeIf { it.isNotBlank() }
        private fun speaking(): Boolean = synchronized(said) { said.isNotEmpty() }
    }

    private var path: String? = null
    private var runningSince = 0L
    private var recordedMs = 0L
    private var running = false

    @Implementation
    override fun setOutputFile(path: String) {
        super.setOutputFile(path)
        this.path = path
    }

    @Implementation
    protected fun setOutputFile(file: File) = setOutputFile(file.absolutePath)

    @Implementation
    override fun start() {
        super.start()
        recordedMs = 0
        resume()
    }

    @Implementation
    protected fun pause() {
        if (running) recordedMs += SystemClock.elapsedRealtime() - runningSince
        running = false
    }

    @Implementation
    protected fun resume() {
        runningSince = SystemClock.elapsedRealtime()
        running = true
    }

    @Implementation
    protected fun getMaxAmplitude(): Int = if (running && speaking()) 8000 else 0

    @Implementation
    override fun stop() {
        pause()
        super.stop()
        val text = take()
        val samples = (recordedMs * RATE / 1000).toInt()
        val pcm = ByteBuffer.allocate(samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        if (text != null) for (i in 0 until samples) pcm.putShort((Math.sin(2 * Math.PI * 440 * i / RATE) * 8000).toInt().toShort())
        path?.let { File(it).writeBytes(wavOf(RATE, 1, 16, pcm.array(), text)) }
    }
}
