/*
 * Posts the trimmed invite label to the team endpoint, decodes the reply as an InviteLink,
 * publishes its url, clears the label and copied flag, then reloads the team.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState

import be.pellerel.moun.data.Api
import be.pellerel.moun.data.InviteLink
import be.pellerel.moun.data.TeamData

internal suspend fun teamSheetCreateInvite(
    label: MutableState<String>,
    link: MutableState<String?>,
    copied: MutableState<Boolean>,
    team: MutableState<TeamData?>,
    error: MutableState<String?>,
    creating: MutableState<Boolean>,
) {
    try {
        val payload = mapOf("label" to label.value.trim())
        val raw = Api.sendRaw("api/m/team", method = "POST", body = payload)
        val parsed = Api.json.decodeFromString(InviteLink.serializer(), raw)
        link.value = parsed.url
        label.value = ""
        copied.value = false
        loadTeamOnce(team, error)
    } catch (e: Exception) {
        error.value = e.message
    }
    // This runs on both paths, so the creating flag is cleared even after an error.
    creating.value = false
}
