/*
 * Draws the coloured band behind a task row being swiped. The drag direction picks its colour and
 * the side the label sits on, and the task's idea, done and archived flags pick the label text.
 * Content is a RowScope extension, so it must be called from a row scope.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.SwipeToDismissBoxState
import androidx.compose.material3.SwipeToDismissBoxValue
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import be.pellerel.moun.data.AgendaTask
import be.pellerel.moun.ui.theme.Moun

/** The swipe backdrop: a coloured band + label revealed from the dragged edge. */
internal class TaskSwipeBackdrop(private val swipe: SwipeToDismissBoxState, private val task: AgendaTask) {
    @Composable
    fun RowScope.Content() {
        // Only StartToEnd counts as a rightward drag, and any other direction, including Settled,
        // gets the leftward styling.
        val right = swipe.dismissDirection == SwipeToDismissBoxValue.StartToEnd
        val color = if (right) Moun.violet.copy(0.35f) else Moun.danger.copy(0.3f)
        // Clipping before background keeps the colour inside the rounded corners, and the
        // alignment places the label on the side being uncovered.
        Box(Modifier.fillMaxSize().clip(RoundedCornerShape(10.dp)).background(color).padding(horizontal = 16.dp),
            contentAlignment = if (right) Alignment.CenterStart else Alignment.CenterEnd) {
            // On a right drag, isIdea wins first, then not done, then archived. A done, archived
            // non-idea task therefore shows "Remettre", while every left drag shows "Retirer".
            Text(
                if (right) if (task.isIdea) "En faire une tâche"
                else if (!task.isDone) "Demain" else if (task.isArchived) "Remettre" else "Archiver"
                else "Retirer",
                color = Moun.ink, fontSize = 13.sp)
        }
    }
}
