/*
 * Fetches pages of recording summaries from the server, shows them in a lazy list filtered by kind
 * on the client, and appends later pages as the user scrolls near the end. load() replaces the
 * list with the first page for the trimmed query and records that query in searched; loadMore()
 * appends the next page using searched, so text typed but not submitted never changes which search
 * is paged. load() runs on first composition, when upload job states change, every five seconds
 * while a recording is busy, when the query is cleared, on pull-to-refresh and on the keyboard
 * search action.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.GraphicEq
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import be.pellerel.moun.AppState
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.RecordingSummary
import be.pellerel.moun.data.RecordingsPage
import be.pellerel.moun.recording.Uploads
import be.pellerel.moun.ui.components.EmptyState
import be.pellerel.moun.ui.components.Field
import be.pellerel.moun.ui.components.RecordingRow
import be.pellerel.moun.ui.components.Segmented
import be.pellerel.moun.ui.theme.Moun
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Recordings list with search, kind filter, pull-to-refresh and paging. */
@Composable
fun RecordingsScreen() {
    val scope = rememberCoroutineScope()
    val jobs by Uploads.jobs.collectAsState()
    var recordings by remember { mutableStateOf<List<RecordingSummary>>(emptyList()) }
    var query by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableStateOf("all") }
    var error by remember { mutableStateOf<String?>(null) }
    var loaded by remember { mutableStateOf(false) }
    var refreshing by remember { mutableStateOf(false) }
    var page by remember { mutableStateOf(1) }
    var pages by remember { mutableStateOf(1) }
    var loadingMore by remember { mutableStateOf(false) }
    // The search the list shows, which later pages follow, not what is being typed.
    var searched by remember { mutableStateOf("") }

    // The also block sets loaded whether the request succeeded or failed, so the empty state can
    // appear; on failure only error changes and the previous list and paging stay.
    suspend fun load() = try {
        val params = buildMap {
            // A blank query sends no q parameter, so whitespace-only input lists everything and
            // searched becomes empty.
            if (query.isNotBlank()) put("q", query.trim())
        }
        val body = Api.raw(Api.authorized("api/m/recordings", params).get().build())
        val result = Api.json.decodeFromString(RecordingsPage.serializer(), body)
        recordings = result.items
        // Storing the q actually sent, not query, keeps loadMore on the same search as the list on
        // screen.
        searched = params["q"].orEmpty()
        page = result.page
        pages = result.pages
        error = null
    } catch (e: Exception) {
        error = e.message
    }.also {
        loaded = true
    }

    suspend fun loadMore() {
        // Stops overlapping requests and fetching past the last page; with page 3 of 3 it returns
        // at once.
        if (loadingMore || page >= pages) return
        loadingMore = true
        try {
            val params = buildMap {
                if (searched.isNotEmpty()) put("q", searched)
                put("page", (page + 1).toString())
            }
            val body = Api.raw(Api.authorized("api/m/recordings", params).get().build())
            val result = Api.json.decodeFromString(RecordingsPage.serializer(), body)
            // Rows already present are dropped by id, for instance when a new recording shifts the
            // server's pages, because the list keys items by id and duplicate keys are not allowed
            // in a LazyColumn.
            recordings = (recordings + result.items).distinctBy { it.id }
            page = result.page
            pages = result.pages
        } catch (e: Exception) {
            // Keep the existing results.
        }
        // Reset after the try so that a failed request does not block later attempts.
        loadingMore = false
    }

    LaunchedEffect(Unit) { load() }
    // The effect below restarts when any job's state changes or a job is added or removed.
    val jobStates = jobs.map { it.state }
    // Reload whenever an upload job changes state.
    LaunchedEffect(jobStates) { load() }
    // Poll while any recording is busy.
    val busy = recordings.any { it.isBusy }
    // busy is captured, so the loop runs until a change of busy cancels this effect.
    LaunchedEffect(busy) {
        while (busy) {
            delay(5000)
            load()
        }
    }
    // Clearing the box reloads the full list at once; other edits reload only when the search is
    // submitted.
    LaunchedEffect(query) {
        if (query.isEmpty()) load()
    }

    val listState = rememberLazyListState()
    val nearEnd by remember {
        derivedStateOf {
            // With 30 items in total, this becomes true once the last visible index reaches 26;
            // the count includes the header and spacer items.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0
            last >= listState.layoutInfo.totalItemsCount - 4
        }
    }
    // Keying on the list size re-checks after each appended page, so paging continues while the
    // end stays in view and more pages remain. The loaded check waits for the first response.
    LaunchedEffect(nearEnd, recordings.size) {
        if (nearEnd && loaded) loadMore()
    }

    // refreshing stays true for the whole load, so the indicator covers the request.
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { scope.launch { refreshing = true; load(); refreshing = false } },
        modifier = Modifier.fillMaxSize(),
    ) {
        // The kind filter only hides rows already loaded; the server is never asked for a kind.
        val visible = recordings.filter { filter == "all" || it.kind == filter }
        LazyColumn(
            Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(0.dp),
        ) {
            item {
                Text("Enregistrements", style = Moun.title,
                    modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
            }
            // Uploads not yet done, with retry and abandon.
            item(content = ComposableSingletonsRecordings.uploadsBannerItem)
            item {
                Field(query, { query = it }, "Titre, mot prononcé, étiquette",
                    Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { scope.launch { load() } }))
            }
            item { Spacer(Modifier.height(8.dp)) }
            item {
                Segmented(
                    listOf("all" to "Tout", "meeting" to "Réunions", "note" to "Notes"),
                    filter, { filter = it },
                    Modifier.padding(bottom = 8.dp))
            }
            error?.let {
                item { Text(it, color = Moun.danger) }
            }
            // Waiting for loaded avoids showing the empty message before the first response. It
            // also shows when the filter hides every loaded row.
            if (loaded && visible.isEmpty()) {
                item {
                    EmptyState(
                        Icons.Outlined.GraphicEq,
                        if (query.isEmpty()) "Aucun enregistrement" else "Rien ne correspond",
                        if (query.isEmpty())
                            "Appuie sur le bouton violet pour enregistrer une réunion ou une note."
                        else "La recherche lit les titres, les transcriptions, les notes et les résumés.",
                    )
                }
            }
            // Keys by id, which relies on loadMore never adding an id twice.
            items(visible, key = { it.id }) { recording ->
                RecordingRow(
                    recording,
                    onClick = { AppState.openRecording.value = recording.id },
                )
                HorizontalDivider(color = Moun.line)
            }
            // A centred spinner at the end while the next page is being fetched.
            if (loadingMore) {
                item {
                    Row(
                        Modifier.fillMaxWidth(),
                        Arrangement.Center,
                        Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator()
                    }
                }
            }
            item { Spacer(Modifier.height(8.dp)) }
        }
    }
}
