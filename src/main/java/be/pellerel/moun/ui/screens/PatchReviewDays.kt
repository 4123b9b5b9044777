/*
 * Sends areaReviewDays via PATCH and decodes the reply as ReviewPrefs, discarding the result;
 * runCatching swallows any failure.
 */
package be.pellerel.moun.ui.screens

import be.pellerel.moun.data.Api

/** Best-effort : l'échec est silencieux. */
internal suspend fun patchReviewDays(reviewDays: Int) {
    runCatching {
        val raw = Api.sendRaw(
            "api/m/preferences", "PATCH", mapOf("areaReviewDays" to reviewDays),
        )
        Api.json.decodeFromString<ReviewPrefs>(raw)
    }
}
