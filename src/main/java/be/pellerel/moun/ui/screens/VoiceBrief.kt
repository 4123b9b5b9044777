/*
 * Builds the voice-brief settings panel and a small pill that plays the day's brief. Both fetch
 * VoiceState from the same voice endpoint through Api. The panel keeps the server state in one
 * holder, and every control updates it by sending a PATCH and adopting the server's reply. Preview
 * playback uses a VoicePlayer and a three-value sample flag. The pill hands its playing, paused,
 * busy and position holders to a loader, then polls the player to show the time left.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material.icons.outlined.RecordVoiceOver
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.Api
import be.pellerel.moun.ui.components.FieldBox
import be.pellerel.moun.ui.components.SectionTitle
import be.pellerel.moun.ui.components.SoftButton
import be.pellerel.moun.ui.components.panel
import be.pellerel.moun.ui.theme.Moun
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.abs

@Composable
fun VoiceBriefSettings() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val player = remember { VoicePlayer(ctx) }
    // The same state is reached two ways: the delegated var is read during composition, and the
    // holder itself can be handed to a call that must write it.
    val voiceState = remember { mutableStateOf<VoiceState?>(null) }
    var data by voiceState
    // Only the strings idle, loading and playing are used, and the sample button takes its label
    // and its action from them.
    var sample by remember { mutableStateOf("idle") } // idle, loading, playing
    // The same holder-and-var pairing is used for the busy flag here and for the note below.
    val testing = remember { mutableStateOf(false) }
    var briefBusy by testing
    val message = remember { mutableStateOf<String?>(null) }
    var note by message

    // Runs once. A failed fetch or decode is swallowed, so data stays null and the panel shows the
    // loading text instead of the controls.
    LaunchedEffect(Unit) {
        runCatching {
            data = Api.json.decodeFromString(VoiceState.serializer(), Api.raw(Api.authorized("api/m/voice", emptyMap()).get().build()))
        }
    }
    // The remembered player belongs to this composable alone, and the effect's disposal is
    // whatever VoiceSettingsDisposable builds around it.
    DisposableEffect(Unit) { VoiceSettingsDisposable(player) }

    // Every control goes through here with one changed field. On success the whole state is
    // replaced by the server's reply, so the controls show what the server saved rather than what
    // was tapped. On failure only the note changes.
    fun patch(body: Map<String, Any?>) = scope.launch {
        runCatching { data = Api.json.decodeFromString(VoiceState.serializer(), Api.sendRaw("api/m/voice", "PATCH", body)) }
            .onFailure { note = it.message }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("Brief vocal")
        Column(
            modifier = Modifier.fillMaxWidth().panel(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Text(
                "Chaque matin, Giny te dit ton brief dans une note vocale sur WhatsApp, avec la voix que tu choisis. Mêmes rendez-vous, mêmes tâches, rien d'inventé.",
                color = Moun.muted, fontSize = 13.sp,
            )
            data?.let { state ->
                val s = state.settings
                Toggle("Envoyer le brief en vocal", s.enabled) { patch(mapOf("enabled" to it)) }
                Picker("Voix", s.voice, state.voices.map { it.id to it.label }) { patch(mapOf("voice" to it)) }
                Picker("Ton", s.style, state.styles.map { it.id to it.label }) { patch(mapOf("style" to it)) }
                // The stored speed need not equal a preset, so the nearest one is shown. For
                // example, 1.04 is 0.14, 0.04, 0.06 and 0.16 away from the four presets, so 1.0 is
                // picked and shown with its label. A pick turns the id string back into a Double.
                Picker(
                    "Vitesse",
                    speeds.minBy { abs(it.first - s.speed) }.first.toString(),
                    speeds.map { it.first.toString() to it.second },
                ) { patch(mapOf("speed" to it.toDouble())) }

                // A tap while playing stops and returns to idle, and a tap while idle starts a
                // load. A tap during loading matches neither branch and does nothing.
                SoftButton(
                    when (sample) { "loading" -> "Préparation de l'extrait"; "playing" -> "Arrêter"; else -> "Écouter cette voix" },
                    onClick = {
                        if (sample == "playing") { player.stop(); sample = "idle" }
                        else if (sample == "idle") {
                            // Set before launching, so a second tap cannot start another request
                            // while this one runs.
                            sample = "loading"
                            scope.launch {
                                // A failure in the request, the decode or the play call resets the
                                // flag to idle and shows the message.
                                runCatching {
                                    // The preview request sends the voice, style and speed held in
                                    // the current settings.
                                    val url = (Api.sendRaw("api/m/voice-preview", "POST", mapOf("voice" to s.voice, "style" to s.style, "speed" to s.speed)).let {
                                        Api.json.decodeFromString(be.pellerel.moun.data.VoicePreview.serializer(), it).url
                                    })
                                    // Switched to playing before play is called. The completion
                                    // callback given to play puts the flag back to idle.
                                    sample = "playing"
                                    // The file name is built from voice, style and speed, so each
                                    // combination gets its own name.
                                    player.play(url, emptyMap(), "voice-preview-${s.voice}-${s.style}-${s.speed}.m4a") { sample = "idle" }
                                }.onFailure { sample = "idle"; note = it.message }
                            }
                        }
                    },
                    leading = Icons.Outlined.RecordVoiceOver,
                )
                // An unknown stored mode id is shown as the raw id, since Picker falls back to the
                // value.
                Picker("Envoi", s.mode, modes) { patch(mapOf("mode" to it)) }
                Text("Aussi en vocal", color = Moun.muted, fontSize = 13.sp)
                Toggle("Le bilan de la semaine", s.weekly) { patch(mapOf("weekly" to it)) }
                Toggle("Le rappel des objectifs", s.goals) { patch(mapOf("goals" to it)) }

                // The holders rather than their values are passed, so testVoice can write the
                // note, the refreshed state and the busy flag itself.
                SoftButton(
                    if (briefBusy) "Préparation du vocal…" else "Faire le vocal maintenant",
                    onClick = {
                        // One brief at a time: a tap while it is being made does nothing.
                        if (briefBusy) return@SoftButton
                        briefBusy = true
                        note = null
                        // State is fetched again after the brief is made so the screen
                        // reflects the server's new data.
                        // Reset after success and failure so the button never stays stuck
                        // busy.
                        scope.launch { testVoice(ctx, message, voiceState, testing) }
                    },
                    leading = Icons.Outlined.GraphicEq,
                    prominent = !briefBusy,
                )
            } ?: Text("Chargement…", color = Moun.muted, fontSize = 13.sp)
            // The note sits outside the data branch, so a patch or preview error still shows. In
            // this composable, only the brief button clears it.
            note?.let { Text(it, color = Moun.accent, fontSize = 13.sp) }
        }
    }
}

/**
 * Shows the label paired with value, or value itself when no option matches. The shown text
 * changes only when the caller passes a new value.
 */
@Composable
private fun Picker(label: String, value: String, options: List<Pair<String, String>>, onPick: (String) -> Unit) {
    // Each Picker keeps its own open flag, so only one menu follows each field.
    var open by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, color = Moun.muted, fontSize = 13.sp)
        Box {
            FieldBox(Modifier.fillMaxWidth(), onClick = { open = true }) {
                Text(options.firstOrNull { it.first == value }?.second ?: value, color = Moun.ink, fontSize = 15.sp)
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { (id, text) ->
                    DropdownMenuItem(text = { Text(text) }, onClick = { open = false; onPick(id) })
                }
            }
        }
    }
}

/**
 * The label takes weight 1f, which pushes the switch to the row's end. The switch only reports a
 * change, so it flips once the caller's state updates.
 */
@Composable
private fun Toggle(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = Moun.ink, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange, colors = SwitchDefaults.colors(checkedTrackColor = Moun.accent))
    }
}

// Pill that plays today's brief.
@Composable
fun BriefPlayerPill() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // This player is separate from the one on the settings panel.
    val player = remember { VoicePlayer(ctx) }
    var today by remember { mutableStateOf<VoiceToday?>(null) }
    // Holders are kept alongside the vars because playBriefInPill receives the holders and writes
    // them.
    val playingState = remember { mutableStateOf(false) }
    var playing by playingState
    val pausedState = remember { mutableStateOf(false) }
    var paused by pausedState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val positionState = remember { mutableStateOf(0.0) }
    var position by positionState

    // Same request as the settings panel, but only the today part is kept. A failure leaves it
    // null.
    LaunchedEffect(Unit) {
        runCatching {
            today = Api.json.decodeFromString(VoiceState.serializer(), Api.raw(Api.authorized("api/m/voice", emptyMap()).get().build())).today
        }
    }
    DisposableEffect(Unit) { BriefPlayerPillDisposable(player) }
    // Keep the clock moving while it plays.
    LaunchedEffect(playing) {
        // Keyed on playing, so flipping it cancels this loop or starts a new one, polling every
        // 500 ms. While paused, the last position stays and the clock freezes.
        while (playing) { position = player.getPosition(); delay(500) }
    }

    // Until today's brief arrives, or if the fetch failed, the pill draws nothing at all.
    val brief = today ?: return

    Row(
        modifier = Modifier
            .padding(top = 14.dp)
            .heightIn(min = 44.dp)
            .clip(CircleShape)
            .background(Moun.accent.copy(alpha = 0.1f))
            .border(1.dp, Moun.accent.copy(alpha = 0.25f), CircleShape)
            .clickable(enabled = !busy) {
                // Order matters: playing is checked first so a tap pauses, only a paused pill
                // resumes, and anything else loads from the start.
                when {
                    playing -> { player.pause(); playing = false }
                    paused -> { player.resume(); playing = true }
                    else -> {
                        // Disables the pill's click and switches the label to loading until the
                        // loader clears the flag.
                        busy = true
                        // Setting paused together with playing is what makes a later tap
                        // resume instead of reloading: pausing clears only playing, and
                        // the completion callback clears both.
                        // Cleared on success and on failure alike; a failed load is dropped
                        // without a message and the pill goes back to its idle label.
                        scope.launch { playBriefInPill(player, playingState, pausedState, positionState, busyState) }
                    }
                }
            }
            .padding(start = 5.dp, end = 16.dp, top = 5.dp, bottom = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(
            modifier = Modifier.size(32.dp).clip(CircleShape).background(Moun.orbFlat),
            contentAlignment = Alignment.Center,
        ) {
            // The pause icon appears only while playing, so a paused or idle pill shows the play
            // arrow.
            Icon(
                if (playing) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                contentDescription = if (playing) "Pause" else "Écouter",
                modifier = Modifier.size(18.dp),
                tint = Moun.onGold,
            )
        }
        Text(
            when { busy -> "Chargement…"; playing -> "En écoute"; else -> "Écouter le brief du jour" },
            color = Moun.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium,
        )
        // Shows time left as durationS minus position. For example, 95.0 minus 30.5 is 64.5, drawn
        // as 1:04. Before any playback the position is 0, so the full length shows.
        Text(
            clock(brief.durationS - position),
            color = Moun.muted, fontSize = 13.sp,
        )
    }
}

/**
 * Drops the fraction and clamps below zero, so -2.0 gives 0:00 and 125.7 gives 2:05.
 */
private fun clock(s: Double): String {
    val t = s.toInt().coerceAtLeast(0)
    return "${t / 60}:" + (t % 60).toString().padStart(2, '0')
}

/**
 * The ids are these Doubles' toString forms, which are the strings the speed picker matches and
 * parses back.
 */
private val speeds = listOf(0.9 to "Plus lente", 1.0 to "Normale", 1.1 to "Un peu plus rapide", 1.2 to "Rapide")
/**
 * Pairs of the mode id sent to the server and the label shown in the picker.
 */
private val modes = listOf("both" to "Le vocal et le texte", "voice" to "Le vocal seul")
