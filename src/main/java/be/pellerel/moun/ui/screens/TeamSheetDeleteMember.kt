/*
 * Sends a DELETE for one member, keyed by its tenantId with kind=member, then reloads the team; a
 * failure's message goes to error instead.
 */
package be.pellerel.moun.ui.screens

import androidx.compose.runtime.MutableState

import be.pellerel.moun.data.Api
import be.pellerel.moun.data.TeamData

internal suspend fun teamSheetDeleteMember(
    m: TeamData.Member,
    team: MutableState<TeamData?>,
    error: MutableState<String?>,
) {
    try {
        Api.sendRaw("api/m/team/${m.tenantId}?kind=member", method = "DELETE")
        loadTeamOnce(team, error)
    } catch (e: Exception) {
        error.value = e.message
    }
}
