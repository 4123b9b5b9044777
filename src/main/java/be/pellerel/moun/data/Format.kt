/*
 * Turns seconds, instants and dates into short French display strings for clocks, durations, day
 * labels, month titles and event time ranges, and parses "m:ss" or "h:mm:ss" text back into
 * seconds. Every date pattern uses the shared `fr` locale, and `time` and `short` convert an
 * Instant through `zone` before formatting.
 */
package be.pellerel.moun.data

import java.time.Instant
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

object Format {
    val fr: Locale = Locale.forLanguageTag("fr-BE")

    /** Clock 00:05 / 1:23:45. */
    fun clock(seconds: Double): String {
        // Negative input is clamped to zero and fractions are truncated, so 59.9 gives "00:59";
        // hours appear only from 3600 upward.
        val s = seconds.toInt().coerceAtLeast(0)
        val h = s / 3600; val m = (s % 3600) / 60; val secs = s % 60
        return if (h > 0) String.format("%d:%02d:%02d", h, m, secs) else String.format("%02d:%02d", m, secs)
    }

    /** Accepts m:ss or h:mm:ss → seconds. null if invalid. */
    fun parseClock(s: String): Double? {
        // Any part that is not a number makes the whole function return null, because the return
        // inside the lambda exits `parseClock`.
        val parts = s.split(":").map { it.toDoubleOrNull() ?: return null }
        if (parts.size < 2) return null
        // Each part is treated as the next base-60 digit, so "1:02:03" gives (1*60+2)*60+3 = 3723.
        return parts.fold(0.0) { acc, p -> acc * 60 + p }
    }

    /** Human duration: 45 s · 9 min · 1 h 20. */
    fun duration(seconds: Double?): String {
        if (seconds == null || seconds <= 0) return ""
        // Rounding to the nearest second means 89.6 becomes 90, which shows as "1 min".
        val s = Math.round(seconds).toInt()
        val m = s / 60
        if (m < 1) return "$s s"
        if (m < 60) return "$m min"
        // Minutes are zero-padded after the hours, so 3660 s gives "1 h 01".
        return String.format("${m / 60} h %02d", m % 60)
    }

    fun day(i: Instant): String {
        val d = i.localDate()
        val today = LocalDate.now()
        // The labels are decided against the device's current date, so the same instant gets a
        // different label on a later day.
        return when (d) {
            today -> "Aujourd'hui"
            today.minusDays(1) -> "Hier"
            today.plusDays(1) -> "Demain"
            else -> DateTimeFormatter.ofPattern("EEEE d MMMM", fr).format(d)
        }
    }

    fun time(i: Instant): String =
        DateTimeFormatter.ofPattern("HH:mm", fr).format(i.atZone(zone))

    fun short(i: Instant): String =
        DateTimeFormatter.ofPattern("d MMM", fr).format(i.atZone(zone))
            .replace(".", "")

    /** "Lundi 16 juin" — capitalisé pour titre. */
    fun longDay(d: LocalDate): String {
        val s = DateTimeFormatter.ofPattern("EEEE d MMMM", fr).format(d)
        return s.replaceFirstChar { it.uppercase() }
    }

    /** "Juin 2026" — capitalisé. */
    fun monthTitle(d: LocalDate): String {
        val s = DateTimeFormatter.ofPattern("MMMM yyyy", fr).format(d)
        return s.replaceFirstChar { it.uppercase() }
    }

    /** "LUN" — initiales des jours (colonnes mini-calendrier). */
    fun weekdayShort(d: LocalDate): String =
        d.dayOfWeek.getDisplayName(TextStyle.SHORT, fr)
            .replace(".", "").uppercase()

    /** Titre « Aujourd'hui ». */
    fun todayTitle(): String = longDay(LocalDate.now())

    /** "10:00 – 11:00" ou "10:00" ou "Toute la journée". */
    fun range(e: AgendaEvent): String {
        if (e.allDay) return "Toute la journée"
        return if (e.endsAt != null) "${time(e.start)} – ${time(e.end)}"
        else time(e.start)
    }
}
