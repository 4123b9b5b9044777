/*
 * Drives the settings screen for areas: listing them, adding them by hand or from suggestions,
 * editing, reordering and deleting them, and choosing how often they are reviewed. Each piece of
 * UI state sits in its own remembered MutableState, shared by the main panel, the edit sheet and
 * the delete dialog. One LaunchedEffect loads the areas and the review preference once. After
 * that, every area change goes through sendAreas, which sends the request on the composition scope
 * and rebuilds the list from the server's reply. Setting selectedArea opens the sheet, and setting
 * deleteArea opens the confirmation dialog.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ArrowDownward
import androidx.compose.material.icons.outlined.ArrowUpward
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import be.pellerel.moun.data.Api
import be.pellerel.moun.data.Area
import be.pellerel.moun.data.AreaSuggestion
import be.pellerel.moun.data.AreasData
import be.pellerel.moun.ui.components.DangerIconButton
import be.pellerel.moun.ui.components.Field
import be.pellerel.moun.ui.components.FieldBox
import be.pellerel.moun.ui.components.GhostButton
import be.pellerel.moun.ui.components.SectionTitle
import be.pellerel.moun.ui.components.SoftButton
import be.pellerel.moun.ui.components.panel
import be.pellerel.moun.ui.theme.Moun

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Réglages des domaines : sociétés, perso, club. */
@Composable
fun AreasSettings() {
    // Every request below is launched on this scope, so requests still running are cancelled when
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    val areas = remember { mutableStateOf(emptyList<Area>()) }
    val suggestions = remember { mutableStateOf(emptyList<AreaSuggestion>()) }
    val name = remember { mutableStateOf("") }
    val description = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val selectedArea = remember { mutableStateOf<Area?>(null) }
    val deleteArea = remember { mutableStateOf<Area?>(null) }
    val note = remember { mutableStateOf<String?>(null) }
    // Until the preference loads, the screen shows 30. The value must equal one of the five menu
    // options, because the label lookup uses first(), which throws when nothing matches.
    val reviewDays = remember { mutableStateOf(30) }
    val menuExpanded = remember { mutableStateOf(false) }

    // With Unit as its key, the effect runs once each time the screen enters composition. Its two
    // loads run one after the other.
    LaunchedEffect(Unit) {
        // runCatching swallows any failure from the request or the decoding. The area list then
        // stays empty and no note is shown.
        runCatching { Api.json.decodeFromString<AreasData>(Api.raw(Api.authorized("api/m/areas", emptyMap()).get().build())) }
            .onSuccess { applyAreas(areas, suggestions, it) }
        // A failed preference load also fails silently, so the menu keeps showing the default of
        // 30 days.
        runCatching { Api.json.decodeFromString<ReviewPrefs>(Api.raw(Api.authorized("api/m/preferences", emptyMap()).get().build())) }
            .onSuccess { reviewDays.value = it.areaReviewDays }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SectionTitle("Domaines")
        Column(modifier = Modifier.fillMaxWidth().panel(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                "Tes sociétés, le perso, un club : tes tâches et ton brief sont triés par domaine, rangés tout seuls.",
                fontSize = 13.sp,
                color = Moun.muted,
            )
            // The suggestions block appears only when at least one suggestion is present, and the
            // heading goes with it.
            if (suggestions.value.isNotEmpty()) {
                Text("Trouvés dans ta mémoire", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Moun.muted)
                suggestions.value.forEach { sug ->
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(sug.name, color = Moun.ink)
                            if (sug.description.isNotBlank()) Text(sug.description, fontSize = 12.5.sp, color = Moun.muted)
                        }
                        // Adding a suggestion posts its name and description. If the reply carries
                        // a new suggestions list, that list replaces the current one.
                        SoftButton("Ajouter", {
                            sendAreas(scope, areas, suggestions, note, "api/m/areas",
                                body = mapOf("name" to sug.name, "description" to sug.description))
                        })
                    }
                }
                // Only the all flag is sent, with no names. The reply decides which areas and
                // suggestions the screen shows next.
                SoftButton("Tout ajouter", {
                    sendAreas(scope, areas, suggestions, note, "api/m/areas", body = mapOf("all" to true))
                }, leading = Icons.Outlined.Check)
            }
            // Tapping a row sets selectedArea, which opens the edit sheet further down.
            areas.value.forEach { area ->
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().clickable { selectedArea.value = area },
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(area.name, color = Moun.ink)
                        // French plurals are applied only above one. For example, 1 gives "1 tâche
                        // ouverte", 0 gives "0 tâche ouverte" and 3 gives "3 tâches ouvertes".
                        val open = "${area.openTasks} tâche${if (area.openTasks > 1) "s" else ""} ouverte${if (area.openTasks > 1) "s" else ""}"
                        // A blank description becomes null, and listOfNotNull drops it. With 2
                        // open tasks and the description "Clients", the line reads "2 tâches
                        // ouvertes · Clients". Without a description it reads "2 tâches ouvertes".
                        val detail = listOfNotNull(open, area.description.takeIf { it.isNotBlank() }).joinToString(" · ")
                        Text(detail, fontSize = 12.5.sp, color = Moun.muted, maxLines = 2)
                    }
                    Icon(Icons.Outlined.Edit, contentDescription = "Modifier", tint = Moun.muted, modifier = Modifier.size(18.dp))
                }
            }
            // The placeholder text appears only when both the areas and the suggestions are empty.
            if (areas.value.isEmpty() && suggestions.value.isEmpty()) {
                Text("Aucun domaine pour l'instant.", fontSize = 14.sp, color = Moun.muted)
            }
            Field(name.value, { name.value = it }, "Nom : Perso, Lumina, Club de foot…", Modifier.fillMaxWidth())
            Field(description.value, { description.value = it }, "Ce qui va dedans (facultatif)", Modifier.fillMaxWidth())
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                // The trimmed values are captured before the fields are cleared. The fields empty
                // as soon as the request is launched, not when it succeeds. The enabled flag keeps
                // a blank name from being sent.
                SoftButton("Ajouter", {
                    sendAreas(scope, areas, suggestions, note, "api/m/areas",
                        body = mapOf("name" to name.value.trim(), "description" to description.value.trim()))
                    name.value = ""
                    description.value = ""
                }, leading = Icons.Outlined.Add, enabled = name.value.isNotBlank())
                // While loading is true, the spinner takes the place of the search button. loading
                // is switched on here and handed to searchAreaSuggestions together with
                // suggestions and note.
                if (loading.value) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp, color = Moun.accent)
                } else {
                    GhostButton("Trouver mes domaines", {
                        loading.value = true
                        scope.launch { searchAreaSuggestions(suggestions, note, loading) }
                    }, icon = Icons.Outlined.AutoAwesome)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Revue des domaines", modifier = Modifier.weight(1f), color = Moun.ink)
                Box {
                    // Tapping the box only opens the menu. The selection itself happens in the
                    // DropdownMenuItem onClick.
                    FieldBox(onClick = { menuExpanded.value = true }) {
                        Text(
                            listOf(14 to "Toutes les deux semaines", 30 to "Tous les mois",
                                60 to "Tous les deux mois", 90 to "Tous les trois mois", 0 to "Jamais")
                                .first { it.first == reviewDays.value }.second,
                            fontSize = 14.sp,
                            color = Moun.ink,
                        )
                    }
                    // A choice updates reviewDays and closes the menu right away, before the
                    // request is sent. The displayed label changes even if patchReviewDays fails.
                    // A value of 0 is labelled "Jamais".
                    DropdownMenu(expanded = menuExpanded.value, onDismissRequest = { menuExpanded.value = false }) {
                        listOf(14 to "Toutes les deux semaines", 30 to "Tous les mois",
                            60 to "Tous les deux mois", 90 to "Tous les trois mois", 0 to "Jamais")
                            .forEach { (days, label) ->
                                DropdownMenuItem(
                                    text = { Text(label) },
                                    onClick = {
                                        reviewDays.value = days
                                        menuExpanded.value = false
                                        scope.launch { patchReviewDays(days) }
                                    },
                                )
                            }
                    }
                }
            }
            Text(
                "L'assistant te demande sur WhatsApp si tes domaines collent toujours. Tu réponds, il ajuste.",
                fontSize = 12.5.sp,
                color = Moun.muted,
            )
            // The note shows the message of the most recent failure. sendAreas sets it only in its
            // catch block and never clears it on success.
            note.value?.let { Text(it, fontSize = 13.sp, color = Moun.accent) }
        }
    }

    /* Fiche d'un domaine : nom, description, ordre et suppression. */
    selectedArea.value?.let { open ->
        val nameDraft = remember(open.id) { mutableStateOf(open.name) }
        val descDraft = remember(open.id) { mutableStateOf(open.description) }
        Sheet(onClose = { selectedArea.value = null }) {
            Text(open.name, fontSize = 18.sp, fontWeight = FontWeight.Medium, color = Moun.ink)
            Field(nameDraft.value, { nameDraft.value = it }, "Nom", Modifier.fillMaxWidth())
            Field(
                descDraft.value, { descDraft.value = it },
                "Ce qui va dedans : clients, projets, sujets", Modifier.fillMaxWidth(), singleLine = false, minLines = 4,
            )
            Text("Le rangement automatique s'en sert.", fontSize = 12.5.sp, color = Moun.muted)
            SoftButton("Enregistrer", {
                // The draft name and description are sent without trimming. Closing happens right
                // after the launch, so the sheet is gone before the reply arrives. A failure then
                // shows only in the note on the main panel.
                sendAreas(scope, areas, suggestions, note, "api/m/areas/${open.id}", "PATCH",
                    mapOf("name" to nameDraft.value, "description" to descDraft.value))
                selectedArea.value = null
            }, enabled = nameDraft.value.isNotBlank())
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                GhostButton("Monter", {
                    // Moving up or down keeps the sheet open. The new order appears once the
                    // reply's area list is applied. The sheet title still uses the open area as it
                    // was captured on selection.
                    sendAreas(scope, areas, suggestions, note, "api/m/areas/${open.id}", "PATCH", mapOf("move" to "up"))
                }, icon = Icons.Outlined.ArrowUpward)
                GhostButton("Descendre", {
                    sendAreas(scope, areas, suggestions, note, "api/m/areas/${open.id}", "PATCH", mapOf("move" to "down"))
                }, icon = Icons.Outlined.ArrowDownward)
                Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                    // Only deleteArea is set here, so the dialog opens on top of the sheet and the
                    // sheet stays in place.
                    DangerIconButton(Icons.Outlined.Delete, "Supprimer le domaine") { deleteArea.value = open }
                }
            }
        }
    }
    deleteArea.value?.let { doomed ->
        AlertDialog(
            onDismissRequest = { deleteArea.value = null },
            title = { Text("Supprimer « ${doomed.name} » ?") },
            text = { Text("Ses tâches et ses suivis passent dans « Général ». Rien n'est perdu.") },
            confirmButton = {
                TextButton(onClick = {
                    sendAreas(scope, areas, suggestions, note, "api/m/areas/${doomed.id}", "DELETE")
                    deleteArea.value = null
                    selectedArea.value = null
                }) { Text("Supprimer", color = Moun.danger) }
            },
            dismissButton = { TextButton(onClick = { deleteArea.value = null }) { Text("Annuler") } },
        )
    }
}

/**
 * The area list is always replaced by the reply. The suggestions are replaced only when the reply
 * includes them, so a null field leaves the current suggestions untouched.
 */
private fun applyAreas(
    areas: MutableState<List<Area>>,
    suggestions: MutableState<List<AreaSuggestion>>,
    result: AreasData,
) {
    areas.value = result.areas
    result.suggestions?.let { suggestions.value = it }
}

/**
 * Defaults to POST with an empty body. It returns the launched Job, which every caller in this
 * file ignores.
 */
private fun sendAreas(
    scope: CoroutineScope,
    areas: MutableState<List<Area>>,
    suggestions: MutableState<List<AreaSuggestion>>,
    note: MutableState<String?>,
    path: String,
    method: String = "POST",
    body: Map<String, Any?> = emptyMap(),
) = scope.launch {
    try {
        // Api.sendRaw gives the raw reply text, which is decoded as AreasData and applied. Any
        // exception from the request, the decoding or the apply step lands in the catch block.
        applyAreas(areas, suggestions, Api.json.decodeFromString<AreasData>(Api.sendRaw(path, method, body)))
    } catch (e: Exception) {
        // If the exception has no message, note becomes null and no text is shown for that
        // failure.
        note.value = e.message
    }
}
