/*
 * Paints the backdrop under a swiped row, taking colour, label and side from the state's swipe
 * direction alone: StartToEnd gives a translucent ok box with « Accepter » at the start, while any
 * other value, even no swipe, gives the danger colour with « Écarter » at the end.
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

import be.pellerel.moun.ui.theme.Moun

/** Fond révélé derrière la ligne pendant l'élan : « Accepter » (gauche)
 *  ou « Écarter » (droite). */
@Composable
fun RowScope.SwipeBackdrop(s: SwipeToDismissBoxState) {
    val toEnd = s.dismissDirection == SwipeToDismissBoxValue.StartToEnd
    // The rounded clip comes before the background so the 30% alpha tint follows the 16 dp
    // corners, and the padding after it keeps the label off the edges.
    Box(
        Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(16.dp))
            .background((if (toEnd) Moun.ok else Moun.danger).copy(alpha = 0.3f))
            .padding(horizontal = 16.dp),
        contentAlignment = if (toEnd) Alignment.CenterStart else Alignment.CenterEnd,
    ) { Text(if (toEnd) "Accepter" else "Écarter", color = Moun.ink, fontSize = 13.sp) }
}
