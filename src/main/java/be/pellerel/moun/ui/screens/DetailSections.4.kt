package be.pellerel.moun.ui.screens

import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.RecordingDetail
import be.pellerel.moun.data.RecordingOutput
import be.pellerel.moun.data.Template
import be.pellerel.moun.data.TemplatesResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Adds the id only when absent and removes it otherwise, so a list changed only through here never
 * holds duplicates.
 */
private fun toggleSelection(list: SnapshotStateList<Int>, id: Int) {
    if (list.contains(id)) list.remove(id) else list.add(id)
}

private fun launchActionForOutput(
    scope: CoroutineScope,
    detail: RecordingDetail,
    output: RecordingOutput,
    excluded: SnapshotStateList<Int>,
    reload: () -> Unit
) {
    // Returns at once; the work runs in the caller's scope and is cancelled with it.
    scope.launch {
        newOutputSheetLaunchBody(detail, output, excluded, reload)
    }
}

@Composable
fun NewOutputSheet(recordingId: Int, kind: String, onClose: () -> Unit, onDone: () -> Unit) {
    // Tied to this composition, so jobs launched from the sheet are cancelled when it leaves.
    val scope = rememberCoroutineScope()
    val templates = remember { mutableStateOf<List<Template>>(emptyList()) }
    val segment = remember { mutableStateOf("reunion") }
    val query = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // Load the templates once; a failed request leaves the list empty.
    LaunchedEffect(Unit) { runCatching { val s = Api.raw(Api.authorized("api/m/templates", emptyMap()).get().build()); templates.value = Api.json.decodeFromString(TemplatesResponse.serializer(), s).templates } }
    // The sheet opens fully with no half-expanded stop, and dismissing it calls onClose.
    ModalBottomSheet(onDismissRequest = onClose, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = Color(0xFF12161D)) { newOutputSheetLambda13(kind, scope, recordingId, onDone, onClose, templates, segment, query, error, this) }
}
