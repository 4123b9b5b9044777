// Stand-in for the AI and speech services: plain rules reading the user's own words (sentences, verbs, dates, names), and WAV writing and reading.
package stubs.server

import java.nio.*
import java.text.*
import java.time.*
import java.time.temporal.*

/** Lower case, no accents. */
fun plain(text: String): String = Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "").replace('’', '\'')

private fun words(list: String) = list.split(' ').toSet()
private val stopWords = words("les des une est pour avec dans sur que qui quoi quel quelle mes tes ses nos vos leur aux par pas plus mon ton son " +
    "elle ils nous vous tout tous cette ces etait sont fait faire moi toi lui mais donc car comme quand dont entre vers chez sans aussi bien tres rien")

/** The meaningful words of a text, accents and case removed. */
fun keywords(text: String): List<String> = plain(text).split(Regex("[^a-z0-9]+")).filter { it.length >= 3 && it !in stopWords }.distinct()

/** How many of [words] the text holds (a shared start of four letters counts). */
fun score(text: String, words: List<String>): Int =
    keywords(text).let { own -> words.count { w -> own.any { it.startsWith(w) || w.startsWith(it) && it.length >= 4 } } }

fun sentences(text: String): List<String> =
    text.split(Regex("(?<=[.!?;])\\s+|\\n+")).map { it.trim().trimEnd('.', ';', '!').trim() }.filter { it.length > 1 }

fun capitalized(s: String) = s.replaceFirstChar { it.uppercaseChar() }

private val actionVerbs = words("appeler rappeler envoyer preparer faire relancer ecrire acheter reserver verifier contacter organiser finir " +
    "terminer rediger planifier payer prendre demander confirmer lire revoir corriger commander inscrire repondre signer valider trouver " +
    "chercher regler publier ranger passer voir annuler imprimer recuperer transmettre partager")
private val actionCues = listOf("il faut", "je dois", "on doit", "a faire", "penser a", "ne pas oublier", "n'oublie pas", "todo")
private val waitingCues = listOf("attendre", "j'attends", "on attend", "doit m'envoyer", "doit me ", "doit nous", "va m'envoyer", "va me ")
private val promiseCues = listOf("je vais", "promis", "je m'engage", "je lui ", "je leur ")
private val eventWords = listOf("rendez-vous", "rdv", "reunion", "dejeuner", "diner", "visio", "call", "entretien", "rencontre")
private val weekdays = listOf("lundi", "mardi", "mercredi", "jeudi", "vendredi", "samedi", "dimanche")

private fun String.hasAny(cues: List<String>) = cues.any { contains(it) }

fun isAction(sentence: String): Boolean = plain(sentence).let { p ->
    p.split(Regex("[^a-z']+")).firstOrNull { it.isNotEmpty() } in actionVerbs || p.hasAny(actionCues + waitingCues) || kindOf(sentence) == "promise"
}

fun isEventLike(sentence: String, store: Store) = plain(sentence).hasAny(eventWords) && dateIn(sentence, store) != null

fun kindOf(sentence: String): String = plain(sentence).let { p ->
    if (p.hasAny(waitingCues)) "waiting" else if (p.hasAny(promiseCues) && personIn(sentence) != null) "promise" else "todo"
}

/** The first capitalised name after the first word ("Appeler Marie Dupont demain" gives "Marie Dupont"). */
fun personIn(sentence: String): String? {
    val w = sentence.split(Regex("[\\s,;:!?()«»\"]+")).filter { it.length > 1 }
    val at = (1 until w.size).firstOrNull { w[it].first().isUpperCase() && plain(w[it]) !in weekdays } ?: return null
    return w.drop(at).takeWhile { it.first().isUpperCase() }.take(2).joinToString(" ").trimEnd('.', '\'')
}

/** The date (and time) a sentence speaks of, with the words that said it; 09:00 when no time is given. */
fun dateIn(sentence: String, store: Store): Pair<Instant, String>? {
    val p = plain(sentence)
    val today = store.today()
    val said = mutableListOf<String>()
    val day: LocalDate? = when {
        p.contains("apres-demain") -> today.plusDays(2).also { said += "après-demain" }
        p.contains("demain") -> today.plusDays(1).also { said += "demain" }
        p.hasAny(listOf("aujourd'hui", "ce soir", "ce matin")) -> today.also { said += "aujourd'hui" }
        else -> Regex("\\b(\\d{1,2})/(\\d{1,2})\\b").find(p)?.let { m ->
            said += m.value
            runCatching { LocalDate.of(today.year, m.groupValues[2].toInt(), m.groupValues[1].toInt()) }.getOrNull()?.let { if (it < today) it.plusYears(1) else it }
        } ?: weekdays.firstOrNull { Regex("\\b$it\\b").containsMatchIn(p) }?.let { w ->
            said += w
            today.with(TemporalAdjusters.next(DayOfWeek.of(weekdays.indexOf(w) + 1)))
        }
    }
    val time = Regex("\\b(\\d{1,2}) ?[h:](\\d{2})?\\b").find(p)?.takeIf { it.groupValues[1].toInt() < 24 }
    if (day == null && time == null) return null
    time?.let { said += it.value }
    val hour = time?.groupValues?.get(1)?.toInt() ?: if (p.contains("ce soir")) 19 else 9
    return store.at(day ?: today, hour, time?.groupValues?.get(2)?.toIntOrNull() ?: 0) to said.joinToString(" ")
}

/** A task's title read from a sentence: the sentence less its lead-in ("il faut", "penser à"…). */
fun taskTitle(sentence: String): String =
    capitalized(sentence.replace(Regex("^(?i)(il faut|je dois|on doit|penser à|ne pas oublier de|n'oublie pas de|todo\\s*:?)\\s+"), "").trim())

/** Two titles are near duplicates when most of their words are shared. */
fun similar(a: String, b: String): Boolean {
    val x = keywords(a).toSet()
    val y = keywords(b).toSet()
    return if (x.isEmpty() || y.isEmpty()) plain(a).trim() == plain(b).trim() else x.intersect(y).size.toDouble() / x.union(y).size >= 0.6
}

// ── Audio ────────────────────────────────────────────────────────────────────

class WavInfo(val rate: Int, val channels: Int, val bits: Int, val data: ByteArray, val text: String?) {
    val seconds: Double get() = data.size.toDouble() / (rate * channels * bits / 8).coerceAtLeast(1)
}

/** Reads a RIFF/WAVE file: its PCM format, samples and INFO comment (ICMT or INAM). */
fun readWav(bytes: ByteArray): WavInfo? {
    if (bytes.size < 12 || String(bytes, 0, 4) != "RIFF" || String(bytes, 8, 4) != "WAVE") return null
    val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    var rate = 0; var channels = 0; var bits = 0
    var data: ByteArray? = null
    var text: String? = null
    fun walk(from: Int, end: Int, each: (String, Int, Int) -> Unit) {
        var at = from
        while (at + 8 <= end) {
            val size = b.getInt(at + 4).coerceIn(0, end - at - 8)
            each(String(bytes, at, 4), at + 8, size)
            at += 8 + size + size % 2
        }
    }
    walk(12, bytes.size) { id, at, size ->
        when (id) {
            "fmt " -> { channels = b.getShort(at + 2).toInt(); rate = b.getInt(at + 4); bits = b.getShort(at + 14).toInt() }
            "data" -> data = bytes.copyOfRange(at, at + size)
            "LIST" -> walk(at + 4, at + size) { sub, from, length ->
                if (sub == "ICMT" || sub == "INAM") text = String(bytes, from, length, Charsets.UTF_8).trim('\u0000', ' ')
            }
        }
    }
    return if (data == null || rate == 0) null else WavInfo(rate, channels, bits, data!!, text?.takeIf { it.isNotBlank() })
}

/** A 16-bit mono WAV of a tone whose pitch follows [seed], carrying [text] as its INFO comment. */
fun wav(seconds: Double, seed: Int, text: String? = null, rate: Int = 8000): ByteArray {
    val frequency = 220.0 + Math.floorMod(seed, 440)
    val pcm = ByteBuffer.allocate((seconds * rate).toInt() * 2).order(ByteOrder.LITTLE_ENDIAN)
    while (pcm.hasRemaining()) pcm.putShort((Math.sin(2 * Math.PI * frequency * pcm.position() / 2 / rate) * 8000).toInt().toShort())
    return wavOf(rate, 1, 16, pcm.array(), text)
}

fun wavOf(rate: Int, channels: Int, bits: Int, data: ByteArray, text: String?): ByteArray {
    fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
    val info = text?.toByteArray()?.let { it + ByteArray(1 + (it.size + 1) % 2) }
    val list = info?.let { le(20 + it.size).put("LIST".toByteArray()).putInt(12 + it.size).put("INFOICMT".toByteArray()).putInt(it.size).put(it).array() } ?: ByteArray(0)
    val pad = ByteArray(data.size % 2)
    val head = le(44).put("RIFF".toByteArray()).putInt(36 + data.size + pad.size + list.size).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1)
        .putShort(channels.toShort()).putInt(rate).putInt(rate * channels * bits / 8).putShort((channels * bits / 8).toShort())
        .putShort(bits.toShort()).put("data".toByteArray()).putInt(data.size)
    return head.array() + data + pad + list
}

/** One WAV from WAV chunks of one format; other audio is joined as it came. */
fun joinAudio(parts: List<ByteArray>): ByteArray {
    val wavs = parts.map { readWav(it) }
    val first = wavs.firstOrNull()
    if (first == null || wavs.any { it == null || it.rate != first.rate || it.channels != first.channels || it.bits != first.bits }) {
        return parts.fold(ByteArray(0)) { all, p -> all + p }
    }
    return wavOf(first.rate, first.channels, first.bits, wavs.fold(ByteArray(0)) { all, w -> all + w!!.data },
        wavs.mapNotNull { it!!.text }.joinToString(" ").ifBlank { null })
}

/**
 * The speech stand-in: the words "heard" in audio are the WAV's INFO comment (ICMT or INAM), or the
 * upload itself when it is short plain text; other audio gives null (nothing recognised).
 */
fun hear(bytes: ByteArray): String? {
    readWav(bytes)?.let { return it.text }
    if (bytes.isEmpty() || bytes.size > 20_000) return null
    val text = runCatching { Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString().trim() }.getOrNull() ?: return null
    return text.takeIf { t -> t.isNotEmpty() && t.all { it.isLetterOrDigit() || it.isWhitespace() || it in ".,;:!?'’\"-()«»%/" } }
}

/** Audio length in seconds when known (WAV). */
fun audioSeconds(bytes: ByteArray): Double? = readWav(bytes)?.seconds
