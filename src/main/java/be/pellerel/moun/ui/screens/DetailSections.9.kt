package be.pellerel.moun.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.Format
import be.pellerel.moun.ui.theme.Moun

@Composable
private fun NodeView(node: Node, depth: Int, seek: (Double) -> Unit) {
    var expanded by remember { mutableStateOf(true) }
    // Un nœud avec horodatage affiche l'heure ; l'heure est cliquable pour
    // « rembobiner » la lecture jusqu'à ce jalon.
    val clockRegex = Regex("\\[(\\d{1,2}:\\d{2}(?::\\d{2})?)]\\s*$")
    // The clock is the trailing "[m:ss]" or "[h:mm:ss]" group, so "Intro [1:05]" gives "1:05". A
    // bracketed time that is not at the end is ignored.
    val clock = clockRegex.find(node.text)?.groupValues?.get(1)
    // This must stay in step with clockRegex. It also drops the whitespace before the bracket, so
    // "Intro [1:05]" becomes "Intro".
    val label = node.text.replace(Regex("\\s*\\[\\d{1,2}:\\d{2}(?::\\d{2})?]\\s*$"), "")
    Column(
        Modifier.padding(vertical = if (depth == 0) 4.dp else 0.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            if (node.children.isNotEmpty()) {
                Icon(
                    Icons.Outlined.ChevronRight,
                    contentDescription = if (expanded) "Replier" else "Déplier",
                    tint = Moun.muted,
                    modifier = Modifier
                        .size(16.dp)
                        .rotate(if (expanded) 90f else 0f)
                        .clickable { expanded = !expanded },
                )
            } else {
                // Leaves get a dot coloured by depth modulo the tint count. With four tints, depth
                // 5 uses index 1.
                Box(
                    Modifier
                        .size(5.dp)
                        .clip(CircleShape)
                        .background(Moun.speakerTints[depth % Moun.speakerTints.size]),
                )
            }
            Text(
                label,
                color = Moun.ink,
                fontSize = if (depth == 0) 16.sp else 15.sp,
                fontWeight = if (depth == 0) FontWeight.Medium else FontWeight.Normal,
                modifier = Modifier.weight(1f, fill = false),
            )
            if (clock != null) {
                Text(
                    clock,
                    color = Moun.accent,
                    fontSize = 12.5.sp,
                    modifier = Modifier.clickable {
                        // If the clock fails to parse, the tap does nothing.
                        Format.parseClock(clock)?.let(seek)
                    },
                )
            }
        }
        // Collapsing drops the children from composition, so their own expanded state resets to
        // true when reopened.
        if (expanded) {
            Column(
                Modifier.padding(start = 18.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                for (child in node.children) NodeView(child, depth + 1, seek)
            }
        }
    }
}
