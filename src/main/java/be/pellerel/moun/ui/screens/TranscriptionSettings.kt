/*
 * Lists the voice samples the server keeps for naming speakers, and deletes one after
 * confirmation. A local load function fetches the list once on entry and again after each
 * deletion. The forgetting state holds the voice awaiting confirmation and drives an AlertDialog.
 * On confirm, the dialog is cleared, then deleteVoice and load run in order in one coroutine of
 * the composition's scope. The button and dialog texts are top-level composable values shared by
 * the row buttons and the dialog.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.iso
import be.pellerel.moun.ui.components.SectionTitle
import be.pellerel.moun.ui.components.panel
import be.pellerel.moun.ui.theme.Moun
import kotlinx.coroutines.launch

/**
 * Les voix que le serveur garde pour reconnaître qui parle dans les
 * enregistrements ; chacune peut être oubliée, après confirmation.
 */
@Composable
fun TranscriptionSettings() {
    val scope = rememberCoroutineScope()
    // Null until the first load succeeds; a failed load keeps the loading text.
    val voices = remember { mutableStateOf<List<Voice>?>(null) }
    // Voice awaiting confirmation; a non-null value shows the dialog.
    val forgetting = remember { mutableStateOf<Voice?>(null) }

    // Takes the list out of the VoiceList wrapper; it is called both on entry and after each
    // deletion.
    suspend fun load() {
        runCatching {
            val raw = Api.raw(Api.authorized("api/m/voices", emptyMap()).get().build())
            voices.value = Api.json.decodeFromString(VoiceList.serializer(), raw).voices
        }
    }

    // Runs once each time this composable enters the composition.
    LaunchedEffect(Unit) { load() }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("Transcription")
        Column(Modifier.fillMaxWidth().panel(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                "Les voix que Giny reconnaît dans tes enregistrements pour nommer qui parle.",
                color = Moun.muted, fontSize = 13.sp,
            )
            // Three states: null shows loading, empty shows a message, and otherwise one row per
            // voice. orEmpty makes the loop a no-op while still loading.
            val list = voices.value
            if (list == null) {
                Text("Chargement…", color = Moun.muted, fontSize = 13.sp)
            } else if (list.isEmpty()) {
                Text("Aucune voix connue pour l'instant.", color = Moun.muted, fontSize = 14.sp)
            }
            list.orEmpty().forEach { voice ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // The user's own voice gets a suffix after its name.
                        Text(if (voice.isOwner) "${voice.name} · ta voix" else voice.name, color = Moun.ink)
                        iso(voice.lastHeardAt)?.let {
                            // The day is lowercased so it reads mid-sentence after "Reconnue"; the
                            // line is left out when iso gives null.
                            Text("Reconnue ${Format.day(it).lowercase()}", fontSize = 12.5.sp, color = Moun.muted)
                        }
                    }
                    // Only stages the voice; nothing is deleted before the dialog is confirmed.
                    TextButton(onClick = { forgetting.value = voice }, content = forgetText)
                }
            }
        }
    }

    // The list is read again after the deletion, whether it went through or not.
    forgetting.value?.let { voice ->
        AlertDialog(
            onDismissRequest = { forgetting.value = null },
            title = { Text("Oublier la voix de ${voice.name} ?") },
            text = voiceDeletedNote,
            confirmButton = {
                TextButton(onClick = {
                    forgetting.value = null
                    scope.launch {
                        // Runs in the same coroutine as the reload below, so load starts only
                        // after deleteVoice returns.
                        deleteVoice(voice)
                        load()
                    }
                }, content = forgetText)
            },
            dismissButton = { TextButton(onClick = { forgetting.value = null }, content = cancelTranscriptionText) },
        )
    }
}

/**
 * Used both for each row's button and for the dialog's confirm button.
 */
private val forgetText: @Composable RowScope.() -> Unit =
    { Text("Oublier", color = Moun.danger) }

private val cancelTranscriptionText: @Composable RowScope.() -> Unit =
    { Text("Annuler", color = Moun.muted) }

/**
 * Body text of the confirmation dialog.
 */
private val voiceDeletedNote: @Composable () -> Unit =
    { Text("L'échantillon de voix est supprimé. Les enregistrements déjà nommés gardent leurs noms.") }
