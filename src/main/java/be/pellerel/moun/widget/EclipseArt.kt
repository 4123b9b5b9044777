package be.pellerel.moun.widget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import java.time.Instant
import java.time.LocalTime
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

object EclipseArt {
    private const val NIGHT = 0xFF0B0F14.toInt()
    private const val GOLD = 0xFFD4A373.toInt()
    private const val GOLD_DEEP = 0xFFB8864F.toInt()
    private const val GLOW = 0xFFF3CE95.toInt()
    private const val GLINT = 0xFFFFE9C7.toInt()

    /** 0 = calme · 1 = prochaine tâche dans l'heure · 2 = top départ (±15 min).
     *  Calculé à partir de la date de début de la prochaine tâche. */
    fun urgency(nextStartsAt: String?, allDay: Boolean, now: Instant = Instant.now()): Int {
        if (allDay) return 0
        val s = nextStartsAt ?: return 0
        // An unparseable date counts as calm instead of throwing.
        val start = runCatching { Instant.parse(s) }.getOrNull() ?: return 0
        // Whole minutes, truncated toward zero: 959 s (15 min 59 s) gives 15, so level 2 spans
        // just under ±16 minutes.
        val min = (start.epochSecond - now.epochSecond) / 60
        return when {
            min in -15..15 -> 2   // éclipse totale — top départ
            min in 16..60 -> 1    // éclipse qui pointe — prochaine tâche en approche
            else -> 0
        }
    }

    /** Avancement de la journée, 0f..1f : sans tâche on lit l'heure
     *  (progression entre 6h et 22h), sinon la part de tâches faites. */
    fun progress(done: Int, left: Int, time: LocalTime = LocalTime.now()): Float {
        val total = done + left
        if (total > 0) return done.toFloat() / total
        val startMin = 6 * 60
        val endMin = 22 * 60
        val now = time.hour * 60 + time.minute
        // Example: 14:00 gives (840 − 360) / 960 = 0.5; before 6:00 clamps to 0, after 22:00 to 1.
        return ((now - startMin).toFloat() / (endMin - startMin)).coerceIn(0f, 1f)
    }

    /**
     * Compose l'éclipse. `urgency` 0 = calme (défaut), 1 = bientôt, 2 = top départ.
     * `recording` force l'éclat maximal.
     */
    fun render(px: Int, progress: Float, urgency: Int, recording: Boolean = false): Bitmap {
        val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        val cx = px / 2f
        val maxR = px * 0.30f

        // Recording overrides every urgency level.
        val glow = if (recording) 1.25f else when (urgency) {
            2 -> 1.20f; 1 -> 0.85f; else -> 0.55f
        }

        val p = Paint(Paint.ANTI_ALIAS_FLAG)

        // 1) Halo d'or diffus — plus vive selon l'urgence.
        p.shader = RadialGradient(
            cx, cx, maxR * 1.70f,
            intArrayOf(
                GOLD alpha 0f,
                GOLD alpha (0.26f * glow),
                GOLD alpha (0.07f * glow),
                GOLD alpha 0f,
            ),
            floatArrayOf(0f, 0.55f, 0.80f, 1f),
            Shader.TileMode.CLAMP,
        )
        // The halo reaches 0.51 px from the centre, just past the bitmap edge, where its stops
        // have already faded to zero alpha.
        cv.drawCircle(cx, cx, maxR * 1.70f, p)

        // 2) Disque de la Lune (opaque, masque, sert d'arrière-plan sombre).
        p.shader = RadialGradient(cx, cx, maxR, 0xFF12161C.toInt(), NIGHT, Shader.TileMode.CLAMP)
        cv.drawCircle(cx, cx, maxR, p)
        // A set shader overrides the paint colour, so it is cleared before the colour strokes
        // below.
        p.shader = null

        // 3) Arc de l'anneau, dessiné en fins segments sur le bord du disque
        //    selon l'avancement (un minimum est toujours visible).
        val arcRadius = maxR
        val arcRect = RectF(cx - arcRadius, cx - arcRadius, cx + arcRadius, cx + arcRadius)
        // The 0.12 rad floor keeps a short arc visible at zero progress.
        val sweep = (progress.coerceIn(0f, 1f) * 2f * Math.PI).coerceAtLeast(0.12)
        // Starts at 12 o'clock; angles grow clockwise because y points down.
        val start = -PI / 2
        val end = start + sweep

        // Fond : anneau or très faible sur tout le tour.
        p.style = Paint.Style.STROKE
        p.strokeCap = Paint.Cap.BUTT
        p.color = GOLD_DEEP alpha 0.32f
        p.strokeWidth = arcRadius * 0.016f
        cv.drawCircle(cx, cx, arcRadius, p)

        // Arc doré : une série de segments courts, un peu plus vifs vers la pointe.
        val segments = 180
        val step = sweep / segments
        for (i in 0 until segments) {
            val a0 = start + i * step
            val t = (i + 1f) / segments
            // Intensity rises from about 0.30 to 1.0 at the tip; above 0.72 (roughly the last 21%
            // of segments) GLOW replaces GOLD.
            val intensity = (0.30 + 0.70 * t.toDouble().pow(2.2)).toFloat()
            // Infix alpha binds looser than *, so the whole product is the alpha; the glow factor
            // caps at 1 (0.91 when calm).
            p.color = (if (intensity > 0.72f) GLOW else GOLD) alpha intensity * (0.8f + 0.2f * glow).coerceAtMost(1f)
            p.strokeWidth = arcRadius * (0.02f + 0.03f * intensity)
            // The extra 0.2° overlaps neighbouring butt-capped segments so no seams show.
            cv.drawArc(
                arcRect,
                Math.toDegrees(a0).toFloat(),
                (Math.toDegrees(step).toFloat() + 0.2f),
                false,
                p,
            )
        }

        // 4) Pointe incandescente + étincelles de bord (sparkles)
        val tipX = cx + arcRadius * cos(end).toFloat()
        val tipY = cx + arcRadius * sin(end).toFloat()
        spark(cv, p, tipX, tipY, arcRadius * (0.30f + 0.08f * glow), 1f)
        spark(cv, p, tipX, tipY, arcRadius * 0.08f, 1f)

        // étincelles réparties autour du bord, à partir de la pointe
        for (i in 0 until 5) {
            // The first spark sits 0.9 rad past the tip, then one every 1.05 rad up to 5.1 rad,
            // short of a full turn back to the tip.
            val a = end + 0.9 + i * 1.05
            val r = arcRadius * (1.06f + 0.04f * i)
            val sx = cx + r * cos(a).toFloat()
            val sy = cx + r * sin(a).toFloat()
            spark(cv, p, sx, sy, arcRadius * 0.035f, 0.35f + 0.10f * i * glow / 2f)
        }
        return bmp
    }

    /** Petit sparkle : cœur blanc chaud + lueur d'or. */
    private fun spark(cv: Canvas, p: Paint, x: Float, y: Float, r: Float, a: Float) {
        // RadialGradient rejects a non-positive radius; tiny or faint sparks are skipped as well.
        if (r <= 0.5f || a <= 0.01f) return
        // Filled: the ring above left the paint stroking.
        p.style = Paint.Style.FILL
        p.shader = RadialGradient(
            x, y, r,
            intArrayOf(
                GLINT alpha a,
                GLOW alpha 0.8f * a,
                GOLD alpha 0.18f * a,
                GOLD alpha 0f,
            ),
            floatArrayOf(0f, 0.25f, 0.60f, 1f),
            Shader.TileMode.CLAMP,
        )
        cv.drawCircle(x, y, r, p)
        // Leaves the shared Paint without a shader for later colour draws.
        p.shader = null
    }

    private infix fun Int.alpha(a: Float): Int {
        val ch = (a.coerceIn(0f, 1f) * 255).toInt()
        return Color.argb(ch, Color.red(this), Color.green(this), Color.blue(this))
    }
}
