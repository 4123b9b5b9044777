package be.pellerel.moun.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import be.pellerel.moun.data.Template
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading value during composition subscribes the caller, so later writes through the setters
 * below recompose it.
 */
internal fun shareLinkIndexFrom(value: MutableState<Int>): Int = value.value

private fun setShareLinkIndex(value: MutableState<Int>, index: Int) {
    value.value = index
}

private fun shareLinkURLFrom(value: MutableState<String?>): String? = value.value

private fun shareLinkTextFrom(value: MutableState<String?>): String? = value.value

private fun selectShareLinkIndexAction(index: Int, value: MutableState<Int>) {
    setShareLinkIndex(value, index)
}

private fun shareSheetAction(context: Context, title: String, text: String) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, title)
        putExtra(Intent.EXTRA_TEXT, text)
    }
    // The chooser is shown even when the user has a default app for text/plain, and title serves
    // as both the subject extra and the chooser heading.
    context.startActivity(Intent.createChooser(intent, title))
}

private fun launchShareLinkCollectAction(
    coroutineScope: CoroutineScope,
    index: Int,
    entries: SnapshotStateList<Entry>,
    shareLinkIndex: MutableState<Int>,
    shareLinkURL: MutableState<String?>,
    shareLinkText: MutableState<String?>
) {
    // launch returns at once, so the share link URL and text arrive later through their states,
    // and the work stops if coroutineScope is cancelled first.
    coroutineScope.launch {
        collectShareLinkAction(
            index = index,
            entries = entries,
            shareLinkIndex = shareLinkIndex,
            shareLinkURL = shareLinkURL,
            shareLinkText = shareLinkText
        )
    }
}

private fun setSummaryIndex(value: MutableState<Int?>, index: Int?) {
    value.value = index
}

private fun setSummaryText(value: MutableState<String?>, text: String?) {
    value.value = text
}

/**
 * The whole list is replaced rather than edited, so readers see a new reference on every update.
 */
private fun setTemplates(value: MutableState<List<Template>>, templates: List<Template>) {
    value.value = templates
}

private fun setOutputTitle(value: MutableState<String>, text: String) {
    value.value = text
}

private fun setOutputNotes(value: MutableState<String>, text: String) {
    value.value = text
}

internal fun setOutputStatus(value: MutableState<String?>, text: String?) {
    value.value = text
}

private fun downloadProgressFrom(value: State<Double>): Double = value.value

private fun setTranscriptQueryFromField(value: MutableState<String>, text: String) {
    value.value = text
}

internal fun setTranscriptQuery(value: MutableState<String?>, text: String?) {
    value.value = text
}

private fun setTranscriptCopyMessage(value: MutableState<String?>, text: String?) {
    value.value = text
}

private fun setQuestionText(value: MutableState<String>, text: String) {
    value.value = text
}

private fun assistantProgressFrom(value: State<Double>): Double = value.value

internal fun setNotesTitle(value: MutableState<String>, text: String) {
    value.value = text
}

internal fun setNotesErrorMessage(value: MutableState<String?>, text: String?) {
    value.value = text
}

internal fun setShareLinkURL(value: MutableState<String?>, text: String?) {
    value.value = text
}

internal fun setShareLinkText(value: MutableState<String?>, text: String?) {
    value.value = text
}
