/*
 * Sends a DELETE for one invite, marked kind=invite on the shared team path, then reloads the
 * team; a failure's message goes to error.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState

import be.pellerel.moun.data.Api
import be.pellerel.moun.data.TeamData

internal suspend fun teamSheetDeleteInvite(
    i: TeamData.Invite,
    team: MutableState<TeamData?>,
    error: MutableState<String?>,
) {
    try {
        Api.sendRaw("api/m/team/${i.id}?kind=invite", method = "DELETE")
        loadTeamOnce(team, error)
    } catch (e: Exception) {
        error.value = e.message
    }
}
