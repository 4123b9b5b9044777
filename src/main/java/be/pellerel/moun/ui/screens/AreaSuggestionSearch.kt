/*
 * POSTs an empty body to the area-suggestion endpoint, decodes the reply as Suggested and stores
 * its list, reporting empty results or failures through note.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState
import be.pellerel.moun.data.Api
import be.pellerel.moun.data.AreaSuggestion

/** Demande à Giny des domaines suggérés à partir de la mémoire. */
internal suspend fun searchAreaSuggestions(
    suggestions: MutableState<List<AreaSuggestion>>,
    note: MutableState<String?>,
    searching: MutableState<Boolean>,
) {
    try {
        val raw = Api.sendRaw("api/m/areas/suggest", "POST", emptyMap<String, Any>())
        suggestions.value = Api.json.decodeFromString<Suggested>(raw).suggestions
        if (suggestions.value.isEmpty()) {
            note.value = "Giny n'a pas trouvé d'autre domaine dans ta mémoire."
        }
    } catch (e: Exception) {
        note.value = e.message
    }
    // Runs after success or any caught exception, so searching is cleared either way.
    searching.value = false
}
