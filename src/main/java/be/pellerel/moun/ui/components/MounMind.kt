package be.pellerel.moun.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * MounMind — éclipse animée : un disque d'ombre cerné d'un halo ambré,
 * un anneau de filaments dorés qui s'illumine autour d'un éclat mobile,
 * et quelques éclats épars qui scintillent autour du disque.
 */
@Composable
fun MounMind(modifier: Modifier = Modifier) {
    // Seconds elapsed since the effect started. The loop ends when the composable leaves
    // composition, because LaunchedEffect cancels it.
    val t = remember { mutableFloatStateOf(0f) }
    LaunchedEffect(Unit) {
        val start = System.nanoTime()
        while (true) {
            withFrameNanos { now -> t.floatValue = (now - start) / 1_000_000_000f }
        }
    }

    Canvas(
        modifier
            // Couche offscreen : les filaments s'additionnent (blendMode Plus)
            // plutôt que de s'écraser mutuellement — c'est ce qui donne l'éclat.
            .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen },
    ) {
        // The state is read only inside the draw lambda, so each frame redraws without
        // recomposing.
        drawEclipse(t.floatValue.toDouble())
    }
}

private fun DrawScope.drawEclipse(time: Double) {
    // The largest extent is the orb glow at r + 0.34r, which is 0.40 of the shorter side, so it
    // stays inside the canvas.
    val r = min(size.width, size.height) * 0.30f
    val cx = center

    // Respiration douce : module l'éclat du halo et des filaments.
    val breath = (0.85 + 0.15 * sin(time * 0.9)).toFloat()

    // --- Couronne : halo ambré diffus autour du disque ---
    drawCircle(
        brush = Brush.radialGradient(
            0.55f to Gold.copy(alpha = 0.22f * breath),
            0.80f to Gold.copy(alpha = 0.06f * breath),
            1.00f to Color.Transparent,
            center = cx,
            radius = r * 1.75f,
        ),
        radius = r * 1.75f,
        center = cx,
    )

    // --- Le disque d'ombre : obscurité pure, dégradé sphérique subtil ---
    drawCircle(
        brush = Brush.radialGradient(
            0.00f to Color(0xFF12161C),
            1.00f to Night,
            center = cx,
            radius = r,
        ),
        radius = r,
        center = cx,
    )

    // --- Les filaments de l'anneau ---
    // Chaque filament est un court arc de l'anneau ; son intensité dépend de
    // sa distance angulaire à l'éclat mobile.
    val count = 120
    // Rotation globale de l'éclat, ramenée dans un tour.
    val drift = (-PI / 4 + time * 0.35) % (2 * PI)
    for (i in 0 until count) {
        val base = 2 * PI * i / count
        // Distance angulaire à l'éclat, ramenée dans 0..π.
        var phase = (base - drift) % (2 * PI)
        // Kotlin's % keeps the sign of the dividend, and drift starts at -π/4, so phase can be
        // negative. Adding 2π brings it into 0..2π.
        if (phase < 0) phase += 2 * PI
        val eased = if (phase > PI) 2 * PI - phase else phase   // 0..π
        // This is 1 at the orb and 0 opposite it.
        val wave = cos(eased / 2)
        // The fourth power narrows the highlight. For example, at eased = π/2, wave is 0.707,
        // wave⁴ is 0.25, and intensity is 0.385. The floor is 0.18.
        val intensity = (0.18 + 0.82 * wave * wave * wave * wave).toFloat()
        // Arc d'un pas angulaire, légèrement prolongé pour couvrir les joints.
        val end = 2 * PI / count + base + 0.004
        // Intensity above 0.7 means eased is under about 0.94 rad, which covers roughly 36
        // filaments.
        val color = if (intensity > 0.7f) GoldLight else Gold
        drawArc(
            color = color,
            startAngle = Math.toDegrees(base).toFloat(),
            sweepAngle = Math.toDegrees(end - base).toFloat(),
            useCenter = false,
            topLeft = Offset(cx.x - r, cx.y - r),
            size = Size(r * 2, r * 2),
            alpha = intensity * breath,
            style = Stroke(width = r * 0.018f + r * 0.020f * intensity),
            blendMode = BlendMode.Plus,
        )
    }

    // --- L'aura : éclat mobile sur le bord ---
    val orbAngle = drift   // l'éclat suit la même rotation que les filaments
    // drawArc measures clockwise from +x with y pointing down, which is the same frame as cos/sin
    // here. This puts the orb on the brightest filament.
    val orbCenter = Offset(
        cx.x + r * cos(orbAngle).toFloat(),
        cx.y + r * sin(orbAngle).toFloat(),
    )
    drawSpark(orbCenter, radius = r * 0.34f, intensity = 1f)
    drawSpark(orbCenter, radius = r * 0.08f, intensity = 1f)

    // --- Éclats épars qui scintillent autour (particules de lumière) ---
    for (i in 0 until 5) {
        val a = drift + i * 1.1 + (0.12 + 0.03 * i) * time
        val d = r * (1.06f + 0.04f * i)
        val px = cx.x + cos(a).toFloat() * d
        val py = cx.y + d * sin(a).toFloat()
        // Pulse ranges from 0 to 0.70. Near zero, drawSpark skips the spark.
        val pulse = (0.35 + 0.35 * sin(1.3 * time + i)).toFloat()
        drawSpark(Offset(px, py), radius = r * 0.03f, intensity = pulse)
    }
}

/** Un éclat lumineux : coeur blanc chaud, bord ambré, fondu doux. */
private fun DrawScope.drawSpark(center: Offset, radius: Float, intensity: Float) {
    if (radius <= 0.2f || intensity <= 0.01f) return
    drawCircle(
        brush = Brush.radialGradient(
            0.00f to Glint.copy(alpha = intensity),
            0.25f to GoldLight.copy(alpha = 0.8f * intensity),
            0.60f to Gold.copy(alpha = 0.18f * intensity),
            1.00f to Gold.copy(alpha = 0f),
            center = center,
            radius = radius,
        ),
        radius = radius,
        center = center,
        blendMode = BlendMode.Plus,
    )
}

private val Gold = Color(0xFFD4A373)
private val GoldLight = Color(0xFFF3CE95)
private val Glint = Color(0xFFFFE9C7)
private val Night = Color(0xFF0B0F14)
