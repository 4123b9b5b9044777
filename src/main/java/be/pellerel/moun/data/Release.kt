/*
 * Serializable release information where notes alone may be absent, decoding as empty text.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable

@Serializable
data class Release(
    val versionCode: Int,
    val versionName: String,
    val notes: String = "",
)
