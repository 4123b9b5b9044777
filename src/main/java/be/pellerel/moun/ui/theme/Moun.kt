package be.pellerel.moun.ui.theme

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Moun palette — one place so a rebrand touches a single file.
 * Translucent surfaces sit *on* the background.
 */
object Moun {
    // Surfaces
    val bg = Color(0xFF0B0F14)
    val surface = Color.White.copy(alpha = 0.035f)  // faint lift off the bg
    val line = Color.White.copy(alpha = 0.08f)      // hairline borders
    val lineStrong = Color.White.copy(alpha = 0.15f)

    // Type
    val ink = Color(0xFFFAF7F2)
    val muted = Color(0xFFA39A8F)
    val sand = Color(0xFFEDE5D9)
    val taupe = Color(0xFF7A7066)

    // Accents
    val accent = Color(0xFFD4A373)
    val violet = Color(0xFFB8864F)
    /**
     * A getter, not a copy, so gold always follows violet; changing violet also recolours both orb
     * brushes and the theme's secondary colour.
     */
    val gold get() = violet                         // semantic alias
    /** Second accent, the light gold: links on the AI screens. */
    val accent2 get() = glow
    val glow = Color(0xFFF3CE95)
    val deep = Color(0xFF9C6D3C)
    /**
     * Keep this below bg: object properties initialise top to bottom, so reading bg before its
     * declaration would give an unset value.
     */
    val onGold = bg

    /**
     * ok, warn and danger also feed speakerTints, so changing them recolours conversation speakers
     * too.
     */
    val ok = Color(0xFF7FCBA4)
    val warn = Color(0xFFE58F65)
    val danger = Color(0xFFF07A7A)
    val google = Color(0xFF5CA3FA)

    /** Flat orb: vertical gradient from glow to violet. */
    val orbFlat = Brush.verticalGradient(listOf(glow, violet))

    /** Conversation speaker tints. */
    val speakerTints = listOf(accent, ok, warn, Color(0xFF7DD3FC), danger, sand)

    /** Screen title: large Satoshi bold in ink. */
    val title = TextStyle(fontFamily = Satoshi, fontSize = 30.sp, fontWeight = FontWeight.Bold, color = ink)

    /** Orb radial gradient centred above middle; [sizePx] = its diameter. */
    fun orb(sizePx: Float): Brush = Brush.radialGradient(
        listOf(glow, violet),
        center = Offset(sizePx / 2f, sizePx * 0.20f),
        radius = sizePx,
    )

}
