package be.pellerel.moun.data

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Language codes mapped to their French labels. */
val languageLabels: Map<String, String> = mapOf(
    "fr" to "français", "en" to "anglais", "nl" to "néerlandais",
    "de" to "allemand", "es" to "espagnol", "it" to "italien",
    "pt" to "portugais", "ar" to "arabe", "tr" to "turc",
    "pl" to "polonais", "ro" to "roumain",
)

/**
 * Null or unparseable text gives null instead of throwing.
 */
fun iso(s: String?): Instant? = s?.let { runCatching { Instant.parse(it) }.getOrNull() }

val zone: ZoneId get() = ZoneId.systemDefault()

/**
 * The day follows the device's zone, so one instant can land on different dates on different
 * devices.
 */
fun Instant.localDate(): LocalDate = atZone(zone).toLocalDate()

/** Person name an engagement is about.
 *  Prefer the entity name, else the stated assignee (never "me"). */
fun personNameOf(assignee: String?, entityName: String?): String? {
    // A blank entity name falls through to the assignee.
    entityName?.takeIf { it.isNotBlank() }?.let { return it }
    if (assignee.isNullOrBlank() || assignee == "me") return null
    return assignee
}

/** Compact label for the person of an engagement. */
fun personLabelOf(kind: String, assignee: String?, entityName: String?): String? {
    val who = personNameOf(assignee, entityName)
    // Only "promise" and "waiting" get a label; any other kind gives null.
    return when (kind) {
        "promise" -> if (who != null) "Promesse à $who" else "Promesse"
        "waiting" -> if (who != null) "Attendu de $who" else "En attente"
        else -> null
    }
}
