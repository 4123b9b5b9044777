package be.pellerel.moun.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import be.pellerel.moun.ui.theme.Moun

private val panelShape = RoundedCornerShape(16.dp)

/** Card look: faint surface, hairline border, 16 dp inside. */
fun Modifier.panel(): Modifier =
    clip(panelShape)
        .background(Moun.surface)
        .border(1.dp, Moun.line, panelShape)
        .padding(16.dp)

/** Small uppercase label above a group. */
@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text.uppercase(),
        modifier = modifier,
        color = Moun.muted, fontSize = 11.5.sp, fontWeight = FontWeight.Medium,
        letterSpacing = 1.4.sp,
    )
}

/** Centred icon, title and explanation for an empty list; a blank [text] is left out. */
@Composable
fun EmptyState(icon: ImageVector, title: String, text: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(36.dp), tint = Moun.accent)
        Text(title, color = Moun.ink, fontSize = 17.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
        if (text.isNotBlank()) Text(text, color = Moun.muted, fontSize = 14.sp, lineHeight = 20.sp, textAlign = TextAlign.Center)
    }
}

/** Round dot of [size] dp. */
@Composable
fun Dot(color: Color, size: Int = 8, alpha: Float = 1f) {
    Box(Modifier.size(size.dp).alpha(alpha).clip(CircleShape).background(color))
}
