package be.pellerel.moun.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.Answer
import be.pellerel.moun.data.Format
import be.pellerel.moun.recording.AudioPlayer
import be.pellerel.moun.ui.theme.Moun

@Composable
private fun AnswerView(
    answer: Answer,
    player: AudioPlayer,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Only the answer text is selectable; citation rows sit outside this container.
        SelectionContainer {
            Text(answer.plainText, color = Moun.ink, fontSize = 15.5.sp)
        }

        // citations dédupliquées, dans l'ordre d'apparition
        val cits = buildList {
            // Citations are deduplicated by ord alone: if several parts cite the same ord, only
            // the first one met is kept. Order follows the parts, then each part's citations.
            val seen = HashSet<Int>()
            answer.parts.forEach { p ->
                p.citations.forEach { c -> if (seen.add(c.ord)) add(c) }
            }
        }
        // With no citations, neither the vertical rule nor the citation column is drawn.
        if (cits.isNotEmpty()) {
            Row {
                Box(Modifier.width(1.dp).padding(vertical = 2.dp).background(Moun.line))
                Column(Modifier.padding(start = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping a row seeks the player to that citation's startS, the same value
                    // shown as its time label.
                    cits.forEach { c ->
                        Row(
                            Modifier.clickable { player.seek(c.startS) },
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(Format.clock(c.startS), color = Moun.accent, fontSize = 12.5.sp)
                            Text(
                                "${c.speaker} : « ${c.quote} »",
                                color = Moun.muted,
                                fontSize = 13.5.sp,
                            )
                        }
                    }
                }
            }
        }
    }
}
