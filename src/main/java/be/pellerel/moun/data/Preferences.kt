/*
 * Holds user settings with defaults and turns the loosely typed autoSplit JSON into a gap in
 * minutes, where 0 turns splitting off and 5 is the fallback.
 */
package be.pellerel.moun.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

@Serializable
data class Preferences(
    val vocabulary: List<String> = emptyList(),
    val reportToWhatsapp: Boolean = true,
    val whatsappReady: Boolean = false,
    val askSpeakerNames: Boolean = true,
    val liveTranscript: Boolean = true,
    val autoSplit: JsonElement? = null,
    val autoStopMinutes: Int = 30,
    val autoActions: Boolean = true,
    val recordPrompt: Boolean = true,
    val reportToEmail: Boolean = false,
) {
    // autoSplit is either an object with "gapMinutes", a number of minutes, or false to disable splitting.
    fun getAutoSplitMinutes(): Int {
        // A missing value gives the 5 minute default.
        val element = autoSplit ?: return 5
        if (element is JsonObject) {
            // {"gapMinutes": 10} yields 10, and a missing or non-integer gapMinutes yields 5.
            return element["gapMinutes"]?.jsonPrimitive?.intOrNull ?: 5
        }
        if (element is JsonPrimitive) {
            // Only false disables splitting, while true is no integer and so yields 5.
            if (element.booleanOrNull == false) return 0
            return element.intOrNull ?: 5
        }
        // Arrays also get 5.
        return 5
    }
}
