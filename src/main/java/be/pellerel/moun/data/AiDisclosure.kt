package be.pellerel.moun.data

import kotlinx.serialization.Serializable

/**
 * AI provider disclosure: the providers and the data each one receives, the
 * accompanying texts, the user's consent state and the policy link.
 * Every field has a default, so missing keys deserialize to empty values.
 */
@Serializable
data class AiDisclosure(
    val providers: List<Provider> = emptyList(),
    val terms: String = "",
    val neverSent: String = "",
    val consentedAt: String? = null,
    val consented: Boolean = false,

    val policyUrl: String = "",
) {
    /**
     * Unlike the enclosing class, id and name have no defaults, so a provider entry lacking either
     * makes decoding of the whole disclosure fail, not just that entry.
     */
    @Serializable
    data class Provider(
        // Required when deserializing
        val id: String,
        // Required when deserializing
        val name: String,
        // Information about the company
        val company: String = "",
        val purpose: String = "",
        // Kind of data sent
        val data: List<String> = emptyList(),
    )
}
