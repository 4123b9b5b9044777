package be.pellerel.moun.recording

/** Préréglage d'un enregistrement : réunion ou note vocale. */
enum class RecordKind(val raw: String) {
    Meeting("meeting"),
    Note("note");

    companion object {
        /** Valeur brute (préférence, extra d'intent, lien) → préréglage ; null si inconnue. */
        fun of(raw: String?): RecordKind? = entries.firstOrNull { it.raw == raw }
    }
}
