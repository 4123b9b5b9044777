package be.pellerel.moun.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.Goal
import be.pellerel.moun.ui.theme.Moun

// Draws a single goal row: its title, status icon,
// details line, progress and the next step or a prompt for one.
@Composable
fun GoalRow(goal: Goal, onClick: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight pushes the icon to the row's right edge.
            Text(
                goal.title,
                modifier = Modifier.weight(1f),
                if (goal.isActive) Moun.ink else Moun.muted,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
            // Only the exact string "achieved" shows the check icon.
            if (goal.status == "achieved") {
                Icon(
                    Icons.Filled.CheckCircle,
                    contentDescription = "Atteint",
                    tint = Moun.accent,
                    modifier = Modifier.size(20.dp)
                )
            }
        }
        // Null fields drop out and the rest are joined with " · ", so a goal with only an area and
        // a due label shows just those two. The "abandonné" marker appears only for that exact
        // status.
        val details = listOfNotNull(
            "abandonné".takeIf { goal.status == "abandoned" },
            goal.areaName,
            goal.dueLabel,
            goal.entityName
        )
        // When every detail is null the line is skipped, so no blank gap appears.
        if (details.isNotEmpty()) {
            Text(
                details.joinToString(" · "),
                color = if (goal.isOverdue) Moun.warn else Moun.muted,
                fontSize = 12.5.sp
            )
        }
        GoalProgress(goal)
        // Shows the first task not yet done. If every task is done, no next-step line is drawn.
        if (!goal.needsTasks) {
            goal.tasks
                .firstOrNull { !it.isDone }
                ?.let {
                    Text(
                        "Ensuite : ${it.title}",
                        color = Moun.muted,
                        fontSize = 13.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
        } else {
            Text(
                "Aucune étape prévue : quelle est la prochaine ?",
                color = Moun.warn,
                fontSize = 13.sp
            )
        }
    }
}
