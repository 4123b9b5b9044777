/*
 * Builds a full-screen review dialog that loads stalled tasks and possible duplicate pairs from
 * the server, lists them with actions on each row, and posts each chosen action back. ReviewScreen
 * owns the Compose state: the review data, the error text, a set of busy row keys, the task being
 * delegated and the split draft. It hands these MutableState holders to the top-level reviewScreen
 * functions, which launch coroutines on the screen's scope, call Api and write the results back. A
 * busy key is added before each request and removed after it, and the rows read that set to
 * disable their buttons. Splitting takes two steps: one request fetches proposed steps into an
 * editable draft, and a second sends the edited steps.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.ContentCut
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import be.pellerel.moun.AppState
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.DuplicatePair
import be.pellerel.moun.data.Format
import be.pellerel.moun.data.Ok
import be.pellerel.moun.data.ReviewData
import be.pellerel.moun.data.SplitProposal
import be.pellerel.moun.data.StalledTask
import be.pellerel.moun.data.iso
import be.pellerel.moun.ui.components.Field
import be.pellerel.moun.ui.components.TinyButton
import be.pellerel.moun.ui.theme.Moun

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** How many things a review still wants: stalled tasks and possible duplicates.
 *  Empty when there's nothing. */
fun reviewLine(stalled: Int, twins: Int): String {
    // Each part becomes null unless its count is above zero, so a zero or negative count drops out
    // of the sentence entirely.
    val parts = listOfNotNull(
        if (stalled > 0) if (stalled == 1) "une tâche traîne" else "$stalled tâches traînent" else null,
        if (twins > 0) if (twins == 1) "un doublon possible" else "$twins doublons possibles" else null,
    )
    // Only the first character is uppercased. For example (1, 0) gives "Une tâche traîne", while
    // (2, 1) gives "2 tâches traînent, un doublon possible", where the leading digit is left
    // unchanged.
    return parts.joinToString(", ").replaceFirstChar { it.uppercase() }
}

/**
 * The "revoir" sheet. Stalled lines carry quick actions (today, split, delegate,
 * keep, drop); pairs carry "keep this one" / "not the same thing". Splits are
 * only proposed here — nothing is replaced without a tap.
 */
@Composable
fun ReviewScreen(onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Stays null until a load succeeds. If the first load fails, the spinner and the error message
    // are shown together.
    val reviewState = remember { mutableStateOf<ReviewData?>(null) }
    val review by reviewState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    // Holds the keys of rows with a request in flight: "t" plus the id for a stalled task, and the
    // pair's own key for a duplicate pair.
    val busyState = remember { mutableStateOf(setOf<String>()) }
    val busy by busyState
    // While non-null, the delegate AlertDialog is shown for this task. The draft is reset to blank
    // each time a row opens the dialog.
    var delegating by remember { mutableStateOf<StalledTask?>(null) }
    var personDraft by remember { mutableStateOf("") }
    // The task, the editable step text and a loading flag. Null means no split dialog is shown.
    val splittingState = remember { mutableStateOf<Triple<StalledTask, String, Boolean>?>(null) }
    var splitting by splittingState

    // Keyed on Unit, so the review loads once when the screen enters composition. After that it
    // reloads only after a stalled-task action.
    LaunchedEffect(Unit) { reviewScreenLoad(reviewState, errorState) }

    // These local wrappers close over the state holders, so each row callback only needs to pass
    // the item and the action.
    fun act(task: StalledTask, action: String, extra: Map<String, Any> = emptyMap()) =
        reviewScreenAct(scope, busyState, reviewState, errorState, task, action, extra)
    fun split(task: StalledTask) = reviewScreenSplit(scope, splittingState, errorState, task)
    fun merge(p: DuplicatePair, keep: Int, drop: Int) = reviewScreenMerge(scope, busyState, reviewState, errorState, p, keep, drop)
    fun apart(p: DuplicatePair) = reviewScreenApart(scope, busyState, reviewState, errorState, p)

    // Turning off the platform width and decor fitting makes the dialog cover the whole window.
    // This is why the column below applies systemBarsPadding itself.
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .background(Moun.bg)
                .systemBarsPadding(),
        ) {
            Row(
                Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose) {
                    Icon(
                        Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Fermer",
                        tint = Moun.ink,
                    )
                }
                Text(
                    "À revoir",
                    color = Moun.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f),
                )
                // The count appears in the header only when it is positive.
                review?.count?.takeIf { it > 0 }?.let {
                    Text("$it", color = Moun.muted, fontSize = 13.sp)
                }
            }

            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 40.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The error row sits above everything else, even when data is present. It is
                // cleared only by a later successful load, not by a successful merge or apart.
                error?.let { msg -> item("error") { Text(msg, color = Moun.danger) } }
                val r = review
                if (r == null) {
                    // A spinner while there is no review yet, then a word when there is nothing to
                    // review.
                    item("loading", content = ComposableSingletonsReview.loadingItem)
                } else if (r.count == 0) {
                    // The empty message depends on count alone, while each section below checks
                    // its own list.
                    item("empty", content = ComposableSingletonsReview.emptyItem)
                }
                if (r != null && r.stalled.isNotEmpty()) {
                    item("h-stalled") { SectionLabel("tâches qui traînent") }
                    // The item key uses the same "t<id>" form as the busy set, so a row's busy
                    // flag matches the key that reviewScreenAct adds.
                    items(r.stalled, key = { "t${it.id}" }) { task ->
                        StalledLine(
                            task = task, busy = "t${task.id}" in busy,
                            onToday = { act(task, "today") },
                            onSplit = { split(task) },
                            onDelegate = { delegating = task; personDraft = "" },
                            onKeep = { act(task, "keep") },
                            onDrop = { act(task, "drop") },
                        )
                    }
                }
                // Pairs use "p" plus the key for the lazy item identity, but the raw pair key for
                // the busy check.
                if (r != null && r.duplicates.isNotEmpty()) {
                    item("h-twins") { SectionLabel("doublons possibles") }
                    items(r.duplicates, key = { "p${it.key}" }) { p ->
                        PairLine(
                            pair = p, busy = p.key in busy,
                            onKeep = { keep, drop -> merge(p, keep, drop) },
                            onApart = { apart(p) },
                        )
                    }
                }
            }
        }
    }

    // Delegate: asks for a person's name.
    delegating?.let { task ->
        AlertDialog(
            onDismissRequest = { delegating = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        val person = personDraft.trim()
                        delegating = null
                        if (person.isNotEmpty()) act(task, "delegate", mapOf("person" to person))
                    },
                ) { Text("Confier") }
            },
            dismissButton = { TextButton(onClick = { delegating = null }) { Text("Annuler") } },
            title = { Text("Confier la tâche") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // On confirm, the draft is trimmed. A blank name just closes the dialog with
                    // no request; otherwise the name is sent as "person" together with the action
                    // "delegate".
                    Field(personDraft, { personDraft = it }, "Prénom ou nom")
                    Text(
                        "Elle passe dans « En attente », avec une date de relance.",
                        color = Moun.muted, fontSize = 12.5.sp,
                    )
                }
            },
        )
    }

    // Split: every step can be read and corrected before anything is replaced.
    splitting?.let { (task, text, loading) ->
        val steps = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // Steps are the trimmed non-blank lines of the draft, and Replace needs at least two of
        // them. For example, "Appeler\n\n  Écrire " yields ["Appeler", "Écrire"] and enables the
        // button. On confirm the dialog closes first, and the edited steps then go through
        // reviewScreenAct, so the row shows as busy in the list.
        AlertDialog(
            onDismissRequest = { splitting = null },
            confirmButton = {
                TextButton(
                    enabled = !loading && steps.size >= 2,
                    onClick = { splitting = null; act(task, "split", mapOf("steps" to steps)) },
                ) {
                    // The label colour repeats the enabled condition, so a disabled button looks
                    // muted.
                    Text("Remplacer", color = if (loading || steps.size < 2) Moun.muted else Moun.accent)
                }
            },
            dismissButton = { TextButton(onClick = { splitting = null }) { Text("Annuler") } },
            title = { Text("Découper la tâche") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(task.title, color = Moun.ink, fontWeight = FontWeight.Medium)
                    // The loading flag is true from the moment reviewScreenSplit starts until the
                    // proposal arrives, so the text field cannot be edited before it is filled.
                    if (loading) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CircularProgressIndicator(Modifier.size(18.dp), color = Moun.accent, strokeWidth = 2.dp)
                            Text("Giny cherche des étapes…", color = Moun.muted)
                        }
                    } else {
                        Text(
                            "Une étape par ligne. Corrige-les avant de valider : la première sera pour aujourd'hui.",
                            color = Moun.muted, fontSize = 12.5.sp,
                        )
                        // Every edit stores a new Triple with loading false, which recomputes the
                        // steps and the button state.
                        Field(
                            text, { splitting = Triple(task, it, false) }, "Une étape par ligne",
                            singleLine = false, minLines = 8,
                        )
                    }
                }
            },
        )
    }
}

/**
 * Fetches the review with a GET request and replaces the whole state with the decoded ReviewData,
 * clearing the error. On any exception the previous data is kept and only the message is stored.
 */
internal suspend fun reviewScreenLoad(review: MutableState<ReviewData?>, error: MutableState<String?>) {
    try {
        val res = Api.authorized("api/m/tasks/review", emptyMap()).get().build()
        review.value = Api.json.decodeFromString<ReviewData>(Api.raw(res))
        error.value = null
    } catch (e: Exception) {
        error.value = e.message
    }
}

internal fun reviewScreenAct(
    scope: CoroutineScope,
    busy: MutableState<Set<String>>,
    data: MutableState<ReviewData?>,
    error: MutableState<String?>,
    task: StalledTask,
    act: String,
    extra: Map<String, Any> = emptyMap(),
) = scope.launch {
    // The busy key is added before the request, so the row's chips are disabled for its whole
    // duration.
    busy.value = busy.value + "t${task.id}"
    try {
        // The action is added after the extras, so the "action" entry always wins over any
        // same-named key in extra. The reply is decoded as Ok, so a malformed body also lands in
        // the catch.
        Api.sendRaw("api/m/tasks/${task.id}/review", "POST", extra + ("action" to act))
            .let { Api.json.decodeFromString<Ok>(it) }
        // The task is removed locally first so it leaves the list at once, and the load below
        // then replaces the whole review with the server's version.
        data.value = data.value?.let { it.copy(stalled = it.stalled.filterNot { s -> s.id == task.id }) }
        // Called only after the server has confirmed the change.
        AppState.tasksDidChange()
        // If this reload fails, the local removal stays in place and the error row appears.
        reviewScreenLoad(data, error)
    } catch (e: Exception) { error.value = e.message }
    // Placed after the try/catch, so the busy key is removed on both success and failure.
    busy.value = busy.value - "t${task.id}"
}

/**
 * Asks the same review endpoint for a split proposal without any steps and decodes the reply as
 * SplitProposal. The actual replacement is sent later by reviewScreenAct, with the edited steps as
 * the extra "steps".
 */
internal fun reviewScreenSplit(
    scope: CoroutineScope,
    splitting: MutableState<Triple<StalledTask, String, Boolean>?>,
    error: MutableState<String?>,
    task: StalledTask,
) = scope.launch {
    // Opens the split dialog at once in its loading state, before the request goes out.
    splitting.value = Triple(task, "", true)
    try {
        val r = Api.json.decodeFromString<SplitProposal>(
            Api.sendRaw("api/m/tasks/${task.id}/review", "POST", mapOf("action" to "split"))
        )
        // Only fill in if this sheet still cares about the same task.
        splitting.value?.takeIf { it.first.id == task.id }
            ?.let { splitting.value = Triple(task, r.steps.joinToString("\n"), false) }
    } catch (e: Exception) {
        // On failure the dialog closes and the message appears in the list's error row.
        splitting.value = null
        error.value = e.message
    }
}

/**
 * Posts the ids to keep and to drop; in PairLine these are the chosen side and the other side.
 * Only this pair is removed locally and no reload follows, so any other pair listing the dropped
 * task stays until the next load.
 */
internal fun reviewScreenMerge(
    scope: CoroutineScope,
    busy: MutableState<Set<String>>,
    data: MutableState<ReviewData?>,
    error: MutableState<String?>,
    pair: DuplicatePair,
    first: Int,
    second: Int,
) = scope.launch {
    // The busy key is the pair's own key, which disables both of its keep buttons and the "not the
    // same" link.
    busy.value = busy.value + pair.key
    try {
        Api.sendRaw(
            "api/m/tasks/merge", "POST",
            mapOf<String, Any>("keep" to first, "drop" to second),
        ).let { Api.json.decodeFromString<Ok>(it) }
        data.value = data.value?.let { it.copy(duplicates = it.duplicates.filterNot { d -> d.key == pair.key }) }
        AppState.tasksDidChange()
    } catch (e: Exception) { error.value = e.message }
    busy.value = busy.value - pair.key
}

/**
 * Posts both ids with the apart flag to the merge endpoint, then drops the pair locally. Unlike
 * merge, it does not call AppState.tasksDidChange.
 */
internal fun reviewScreenApart(
    scope: CoroutineScope,
    busy: MutableState<Set<String>>,
    data: MutableState<ReviewData?>,
    error: MutableState<String?>,
    pair: DuplicatePair,
) = scope.launch {
    busy.value = busy.value + pair.key
    try {
        Api.sendRaw(
            "api/m/tasks/merge", "POST",
            mapOf<String, Any>("a" to pair.a.id, "b" to pair.b.id, "apart" to true),
        ).let { Api.json.decodeFromString<Ok>(it) }
        data.value = data.value?.let { it.copy(duplicates = it.duplicates.filterNot { d -> d.key == pair.key }) }
    } catch (e: Exception) { error.value = e.message }
    busy.value = busy.value - pair.key
}

@Composable
internal fun SectionLabel(text: String) {
    // The label is shown uppercased, so callers pass it in lowercase.
    Text(
        text.uppercase(),
        modifier = Modifier.padding(top = 12.dp, bottom = 2.dp),
        color = Moun.muted, fontSize = 11.5.sp, fontWeight = FontWeight.Medium,
        letterSpacing = 1.4.sp,
    )
}

/** Title (muted while busy), then the stalling reason in warning color, then the
 *  context and the quick actions. */
@Composable
internal fun StalledLine(
    task: StalledTask,
    busy: Boolean,
    onToday: () -> Unit,
    onSplit: () -> Unit,
    onDelegate: () -> Unit,
    onKeep: () -> Unit,
    onDrop: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Text(task.title, color = if (busy) Moun.muted else Moun.ink)
        Text(task.reason, color = Moun.warn, fontSize = 13.sp)
        // For kind "promise" the context reads "promise à" plus the name, or just "promise" when
        // there is no name; other kinds show the entity name alone. A due date adds "prévue" and
        // the formatted day. When both are absent, no context row is drawn at all.
        listOfNotNull(
            if (task.kind == "promise") "promise" + (task.entityName?.let { " à $it" } ?: "") else task.entityName,
            iso(task.dueAt)?.let { "prévue ${Format.day(it).lowercase()}" },
        ).takeIf { it.isNotEmpty() }?.let {
            Text(it.joinToString(" · "), color = Moun.muted, fontSize = 12.sp)
        }
        // The row scrolls horizontally, so all five chips stay reachable on narrow widths.
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(top = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Chip("Aujourd'hui", Icons.Outlined.StarOutline, enabled = !busy, onClick = onToday)
            Chip("Découper", Icons.Outlined.ContentCut, enabled = !busy, onClick = onSplit)
            Chip("Confier", Icons.Outlined.PersonAdd, enabled = !busy, onClick = onDelegate)
            Chip("Garder", Icons.Outlined.Schedule, enabled = !busy, onClick = onKeep)
            // Only this chip passes a non-default colour, which also gives it the tinted border in
            // Chip.
            Chip("Abandonner", Icons.Outlined.Delete, color = Moun.danger, enabled = !busy, onClick = onDrop)
        }
    }
}

/** Each side of the pair with its own keep button, then a way to keep both apart. */
@Composable
internal fun PairLine(
    pair: DuplicatePair,
    busy: Boolean,
    onKeep: (keep: Int, drop: Int) -> Unit,
    onApart: () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The pair is drawn twice with the roles swapped, so each side's button sends its own id
        // as keep and the other's as drop. For example, with a = 5 and b = 9, the first row sends
        // (5, 9) and the second sends (9, 5).
        listOf(pair.a to pair.b, pair.b to pair.a).forEach { (task, other) ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(task.title, color = Moun.ink)
                    // The due part falls back to "sans date", so the meta line is never empty even
                    // without an entity or a creation date.
                    val meta = listOfNotNull(
                        task.entityName,
                        iso(task.dueAt)?.let { "prévue ${Format.day(it).lowercase()}" } ?: "sans date",
                        iso(task.createdAt)?.let { "notée ${Format.day(it).lowercase()}" },
                    )
                    Text(meta.joinToString(" · "), color = Moun.muted, fontSize = 12.sp)
                }
                TinyButton("Garder celle-ci", enabled = !busy, onClick = { onKeep(task.id, other.id) })
            }
        }
        // A text link rather than a button. It is disabled while the pair is busy, like the keep
        // buttons.
        Text(
            "Ce n'est pas la même chose",
            modifier = Modifier.clickable(enabled = !busy, onClick = onApart).padding(vertical = 8.dp),
            color = Moun.muted, fontSize = 13.sp,
        )
    }
}

/**
 * Draws a pill with an icon and a label. The border uses the neutral line colour for the default
 * ink and the chosen colour at 40% alpha otherwise. The clip comes before clickable, so the touch
 * feedback stays within the circle shape. The icon has no content description because the label
 * beside it names the action.
 */
@Composable
private fun Chip(text: String, icon: ImageVector, color: Color = Moun.ink, enabled: Boolean = true, onClick: () -> Unit) {
    Row(
        Modifier
            .height(32.dp)
            .clip(CircleShape)
            .border(1.dp, if (color == Moun.ink) Moun.line else color.copy(alpha = 0.4f), CircleShape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp), tint = color)
        Text(text, color = color, fontSize = 13.sp, maxLines = 1)
    }
}
