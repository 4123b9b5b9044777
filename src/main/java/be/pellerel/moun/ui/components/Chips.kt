package be.pellerel.moun.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import be.pellerel.moun.ui.theme.Moun

/** The chips' pill, tinted and outlined in the accent while [lit]. */
private fun Modifier.chip(lit: Boolean) = height(34.dp)
    .clip(CircleShape)
    .background(if (lit) Moun.accent.copy(alpha = 0.16f) else Color.Transparent)
    .border(1.dp, if (lit) Moun.accent.copy(alpha = 0.4f) else Moun.line, CircleShape)

/** Pill with a check mark while [checked]; a tap calls [onToggle]. */
@Composable
fun ToggleChip(checked: Boolean, onToggle: () -> Unit, text: String) {
    Row(
        Modifier
            .chip(lit = checked)
            .toggleable(value = checked, role = Role.Checkbox, onValueChange = { onToggle() })
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (checked) Icon(Icons.Outlined.Check, contentDescription = null, modifier = Modifier.size(14.dp), tint = Moun.accent)
        Text(text, color = if (checked) Moun.ink else Moun.muted, fontSize = 13.sp, maxLines = 1)
    }
}

/** One choice among several, outlined in the accent while [selected]. */
@Composable
fun FilterChip(text: String, selected: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .chip(lit = selected)
            .selectable(selected = selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (selected) Moun.ink else Moun.muted, fontSize = 13.sp, maxLines = 1)
    }
}

/**
 * Segmented switch: [options] are (value, label) pairs, the one equal to [value] is lit, a tap
 * hands its value to [onValueChange].
 */
@Composable
fun Segmented(
    options: List<Pair<String, String>>,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .clip(CircleShape)
            .background(Moun.surface)
            .border(1.dp, Moun.line, CircleShape)
            .padding(3.dp),
    ) {
        for ((key, label) in options) {
            val on = key == value
            Box(
                Modifier
                    .weight(1f)
                    .height(34.dp)
                    .clip(CircleShape)
                    .background(if (on) Moun.accent.copy(alpha = 0.18f) else Color.Transparent)
                    .selectable(selected = on, role = Role.Tab, onClick = { onValueChange(key) })
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (on) Moun.ink else Moun.muted, fontSize = 13.5.sp, maxLines = 1)
            }
        }
    }
}
