package be.pellerel.moun.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.Goal
import be.pellerel.moun.ui.theme.Moun

// Draws a goal's progress bar and its optional label beneath it; nothing is drawn without progress.
@Composable
fun GoalProgress(goal: Goal) {
    val progress = goal.progress ?: return
    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
        // A 3dp corner radius on a 6dp-tall track makes both ends fully round; the fill uses the
        // same radius so its ends match.
        Box(Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)).background(Color.White.copy(alpha = 0.06f))) {
            // The fill never drops below 2% of the track, so a progress of 0.0 still shows a small
            // accent sliver instead of an empty bar.
            Box(Modifier.fillMaxHeight().fillMaxWidth(progress.toFloat().coerceAtLeast(0.02f)).clip(RoundedCornerShape(3.dp)).background(Moun.accent))
        }
        // spacedBy only puts space between children, so a missing label leaves no trailing 5dp
        // gap.
        goal.progressLabel?.let { Text(it, color = Moun.muted, fontSize = 12.5.sp) }
    }
}

@Composable
fun TradeRec(r: TradeRecommendation) {
    Surface(color = Moun.s3, shape = RoundedCornerShape(12.dp)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The check is case-sensitive; only actions containing uppercase "SELL" get the
                // warn colour.
                Chip(r.action, if (r.action.contains("SELL")) Moun.warn else Moun.accent)
                Spacer(Modifier.width(8.dp))
                Text(r.name, color = Moun.text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                SmallButton("Create order") { }
                SmallButton("Dismiss") { }
            }
            Text("Moun prepares the trade. Pat still decides and signs.", color = Moun.faint, fontSize = 10.5.sp)
        }
    }
}

@Composable
fun ApprovalCenter(ui: MountainVaultUiState) {
    Text("APPROVAL CENTER", color = Moun.faint, fontSize = 10.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.6.sp)
    // Items are emitted straight into the caller's layout; with no approvals only the header
    // shows.
    ui.summary.approvals.forEach { a ->
        Surface(color = Moun.s1, border = BorderStroke(1.dp, Moun.line), shape = RoundedCornerShape(9.dp)) {
            Text(a, color = Moun.muted, fontSize = 12.5.sp, modifier = Modifier.fillMaxWidth().padding(horizontal = 11.dp, vertical = 10.dp))
        }
    }
}
