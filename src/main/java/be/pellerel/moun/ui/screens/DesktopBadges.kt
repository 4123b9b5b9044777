/*
 * Renders a column of badges for desktop downloads and a browser extension, two per row, with a
 * hint text underneath. DesktopBadges walks APPS, wraps each entry in StoreBadge and passes a Logo
 * lambda keyed by the entry's first value. A tap calls shareLink, which sends a link built from
 * Session.server and the entry's path through the system chooser. Logo draws every mark on a
 * Canvas, using the apple outlines parsed once into APPLE.
 */
package be.pellerel.moun.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.Session
import be.pellerel.moun.ui.theme.Moun

/**
 * List order sets the layout: chunked(2) puts the first two entries on one row and the third alone
 * on the next. The first value selects the logo; only "mac" and "windows" are matched, so any
 * other id draws the three-sector mark.
 */
private val APPS = listOf(
    DesktopApp("mac", "Télécharger pour", "macOS", "desktop/Giny.dmg"),
    DesktopApp("windows", "Télécharger pour", "Windows", "desktop/Giny-setup.exe"),
    DesktopApp("chrome", "Extension pour", "Chrome", "extension/moun-chrome.zip")
)

@Composable
fun DesktopBadges() {
    // Read during composition so the click lambda can start an activity later without a composable
    // scope.
    val context = LocalContext.current
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // With three entries this yields [mac, windows] and [chrome].
        APPS.chunked(2).forEach { group ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Each badge gets weight 1f, so two badges split the row evenly.
                group.forEach { app ->
                    StoreBadge(
                        small = app.small,
                        big = app.big,
                        modifier = Modifier
                            .weight(1f)
                            .clickable { shareLink(context, app) },
                        logo = { Logo(app.id) }
                    )
                }
                // Keeps a lone badge at half width
                if (group.size == 1) Spacer(modifier = Modifier.weight(1f))
            }
        }
        Text(
            text = "Dictée intelligente sur Mac et Windows, réunions Google Meet dans Chrome. Touche un badge pour t'envoyer le lien, puis ouvre-le sur ton ordinateur.",
            color = Moun.muted,
            fontSize = 13.sp
        )
    }
}

// Shares the download link so it can be opened on a computer
private fun shareLink(context: Context, app: DesktopApp) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, "Giny pour l'ordinateur")
        putExtra(Intent.EXTRA_TEXT, "${Session.server}/${app.path}")
    }
    // runCatching swallows any exception from startActivity, such as no app handling the intent,
    // so a failed share simply does nothing. The chooser is shown on every tap, even if a default
    // share target exists.
    runCatching { context.startActivity(Intent.createChooser(intent, "Envoyer le lien")) }
}

@Composable
private fun StoreBadge(
    small: String,
    big: String,
    modifier: Modifier,
    logo: @Composable () -> Unit
) {
    // The same shape feeds both clip and border, so the grey outline follows the rounded corners.
    val shape = RoundedCornerShape(10.dp)
    // Modifier order matters: the caller's weight and click come first, clipping before background
    // rounds the black fill, and padding last insets only the content.
    Row(
        modifier = modifier
            .height(50.dp)
            .clip(shape)
            .background(Color.Black)
            .border(1.dp, Color(0xFFA6A6A6), shape)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Fixed 22 by 24 dp slot, so every logo takes the same room whatever it draws.
        Column(
            modifier = Modifier.size(width = 22.dp, height = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) { logo() }
        Spacer(modifier = Modifier.width(9.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(small, color = Color.White, fontSize = 9.5.sp, lineHeight = 11.sp, maxLines = 1)
            // A long label is cut to one line with an ellipsis instead of growing the 50 dp badge.
            Text(
                text = big,
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                lineHeight = 19.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// Apple logo outline as vector path data
private val APPLE = listOf(
    "M24.7718,20.30068a4.94881,4.94881,0,0,1,2.35656-4.15206,5.06566,5.06566,0,0,0-3.99116-2.15768c-1.67924-.17626-3.30719,1.00483-4.1629,1.00483-.87227,0-2.18977-.98733-3.6085-.95814a5.31529,5.31529,0,0,0-4.47292,2.72787c-1.934,3.34842-.49141,8.26947,1.3612,10.97608.9269,1.32535,2.01018,2.8058,3.42763,2.7533,1.38706-.05753,1.9051-.88448,3.5794-.88448,1.65876,0,2.14479.88448,3.591.8511,1.48838-.02416,2.42613-1.33124,3.32051-2.66914A10.962,10.962,0,0,0,27.691,24.69985,4.78205,4.78205,0,0,1,24.7718,20.30068Z",
    "M22.04017,12.21089a4.87248,4.87248,0,0,0,1.11452-3.49062,4.95746,4.95746,0,0,0-3.20758,1.65961,4.63634,4.63634,0,0,0-1.14371,3.36139A4.09905,4.09905,0,0,0,22.04017,12.21089Z"
).map { PathParser().parsePathString(it).toPath() }

/**
 * Draws the mark for an id into a full-width, 22 dp high canvas, scaled to its shorter side.
 */
@Composable
private fun Logo(id: String) {
    Canvas(modifier = Modifier
        .fillMaxWidth()
        .height(22.dp)) {
        when (id) {
            "mac" -> {
                // Fit the 18.4 x 20.8 apple glyph and center it
                val s = minOf(size.width / 18.4f, size.height / 20.8f)
                // The outline starts near x 9.4, y 8.6 in path units, so those offsets are
                // subtracted before centering. For a 22 by 22 canvas, s = min(1.196, 1.058) =
                // 1.058, left = 1.27 - 9.94 = -8.67 and top = 0 - 9.10 = -9.10.
                translate(left = (size.width - 18.4f * s) / 2f - 9.4f * s,
                    top = (size.height - 20.8f * s) / 2f - 8.6f * s) {
                    // Scaling pivots on the origin, so it combines with the translation above.
                    scale(s, s, pivot = Offset.Zero) { APPLE.forEach { drawPath(it, Color.White) } }
                }
            }
            "windows" -> {
                // 2x2 grid of squares separated by a small gap
                val s = minOf(size.width, size.height)
                // The gap is 8% of the side. For s = 22: gap 1.76 and cell 10.12, so two cells
                // plus one gap fill 22.
                val cell = (s - s * 0.08f) / 2f
                // Centers the square grid when the canvas is wider than it is tall.
                val ox = (size.width - s) / 2f
                val oy = (size.height - s) / 2f
                for (cx in 0..1) for (cy in 0..1) {
                    drawRect(Color.White, Offset(ox + cx * (cell + s * 0.08f), oy + cy * (cell + s * 0.08f)), Size(cell, cell))
                }
            }
            else -> {
                // Three colored sectors around a ringed blue center
                val r = minOf(size.width, size.height) / 2f
                val c = Offset(size.width / 2f, size.height / 2f)
                val rect = Rect(c.x - r, c.y - r, c.x + r, c.y + r)
                val red = Color(0xFFEA4335)
                val yellow = Color(0xFFFBBC04)
                val green = Color(0xFF34A853)
                // Angles run clockwise from three o'clock, and useCenter makes pie wedges. The
                // three 120° sweeps go -150 to -30, -30 to 90 and 90 to 210, so together they
                // cover the full circle.
                drawArc(red, -150f, 120f, true, rect.topLeft, rect.size)
                drawArc(yellow, -30f, 120f, true, rect.topLeft, rect.size)
                drawArc(green, 90f, 120f, true, rect.topLeft, rect.size)
                // The white disc is drawn before the smaller blue one, leaving a white ring
                // between 0.355r and 0.45r.
                drawCircle(Color.White, r * 0.45f, c)
                drawCircle(Color(0xFF4285F4), r * 0.355f, c)
            }
        }
    }
}
