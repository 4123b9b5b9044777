/*
 * Serializable review settings, where the area review period defaults to 30 days.
 */
package be.pellerel.moun.ui.screens

import kotlinx.serialization.Serializable

@Serializable
internal data class ReviewPrefs(val areaReviewDays: Int = 30)
