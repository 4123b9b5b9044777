/*
 * Builds the app's dark Material 3 theme from the Moun palette. Satoshi maps five weights onto
 * four font files, SemiBold reusing the medium file, and both Cormorant weights share one file.
 * The typography takes Material's default styles and swaps only their font family. MounTheme
 * passes the color scheme, corner shapes and typography to MaterialTheme, then gives content a
 * Satoshi default text style.
 */
package be.pellerel.moun.ui.theme

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import be.pellerel.moun.R

/**
 * Satoshi — the app's main family. Its per-weight instances live in res/font.
 */
val Satoshi = FontFamily(
    Font(R.font.satoshi_light, FontWeight.Light),
    Font(R.font.satoshi_regular, FontWeight.Normal),
    Font(R.font.satoshi_medium, FontWeight.Medium),
    Font(R.font.satoshi_medium, FontWeight.SemiBold),
    Font(R.font.satoshi_bold, FontWeight.Bold),
)

/** Cormorant — serif family in normal and medium weight. */
val cormorant = FontFamily(
    Font(R.font.cormorant, FontWeight.Normal),
    Font(R.font.cormorant, FontWeight.Medium),
)

/**
 * copy keeps the style's size, weight, line height and spacing and replaces only the font family,
 * so each Material text role keeps its default metrics.
 */
private fun withSatoshi(s: TextStyle) = s.copy(fontFamily = Satoshi)

/** Default Material typography with every style switched to Satoshi. */
private val typography = Typography().let { d ->
    Typography(
        displayLarge = withSatoshi(d.displayLarge),
        displayMedium = withSatoshi(d.displayMedium),
        displaySmall = withSatoshi(d.displaySmall),
        headlineLarge = withSatoshi(d.headlineLarge),
        headlineMedium = withSatoshi(d.headlineMedium),
        headlineSmall = withSatoshi(d.headlineSmall),
        titleLarge = withSatoshi(d.titleLarge),
        titleMedium = withSatoshi(d.titleMedium),
        titleSmall = withSatoshi(d.titleSmall),
        bodyLarge = withSatoshi(d.bodyLarge),
        bodyMedium = withSatoshi(d.bodyMedium),
        bodySmall = withSatoshi(d.bodySmall),
        labelLarge = withSatoshi(d.labelLarge),
        labelMedium = withSatoshi(d.labelMedium),
        labelSmall = withSatoshi(d.labelSmall),
    )
}

/**
 * There is no light scheme or system setting check, so the theme is always dark; surface
 * containers step from 0xFF0E1218 (low) up to 0xFF232932 (highest).
 */
@Composable
fun MounTheme(content: @Composable () -> Unit) {
    // Dark-only scheme built from the Moun palette.
    val scheme = darkColorScheme(
        primary = Moun.accent,
        onPrimary = Moun.onGold,
        secondary = Moun.violet,
        onSecondary = Moun.onGold,
        background = Moun.bg,
        onBackground = Moun.ink,
        surface = Color(0xFF12161D),
        onSurface = Moun.ink,
        surfaceVariant = Color(0xFF1A1F27),
        onSurfaceVariant = Moun.muted,
        error = Moun.danger,
        outline = Moun.lineStrong,
        outlineVariant = Moun.line,
        surfaceContainer = Color(0xFF12161D),
        surfaceContainerHigh = Color(0xFF1A1F27),
        surfaceContainerHighest = Color(0xFF232932),
        surfaceContainerLow = Color(0xFF0E1218),
    )

    // Shapes sets only small, medium and large corners (10, 14, 20 dp); extraSmall and extraLarge
    // keep Material's defaults.
    MaterialTheme(
        colorScheme = scheme,
        shapes = Shapes(
            small = RoundedCornerShape(10.dp),
            medium = RoundedCornerShape(14.dp),
            large = RoundedCornerShape(20.dp),
        ),
        typography = typography,
    ) {
        // Text outside the typography styles also defaults to Satoshi.
        CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(fontFamily = Satoshi), content)
    }
}
