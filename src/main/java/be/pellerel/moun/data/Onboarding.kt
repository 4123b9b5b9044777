package be.pellerel.moun.data

import kotlinx.serialization.Serializable

/** First-run journey made of steps, each of which is done or not. */
@Serializable
data class Onboarding(
    val done: Boolean = true,
    val steps: List<Step> = emptyList()
) {
    /**
     * A step starts not done; Onboarding.done is stored separately, not computed from steps.
     */
    @Serializable
    data class Step(
        val key: String,
        val title: String,
        val detail: String = "",
        val done: Boolean = false
    )
}
