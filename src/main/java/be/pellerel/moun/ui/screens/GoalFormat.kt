package be.pellerel.moun.ui.screens

import be.pellerel.moun.data.Format

import java.text.NumberFormat

/**
 * French number formatting for the goal editor and the progress display.
 */
object GoalFormat {

  // French format with at most 2 decimals; the narrow NBSP and the NBSP used as
  // thousands separators become a regular space for a clean field display.
  fun number(n: Double): String {
    val f = NumberFormat.getNumberInstance(Format.fr)
    f.maximumFractionDigits = 2
    // For example, 1234.567 becomes "1 234,57" with a plain space.
    return f.format(n).replace('\u202F', ' ').replace('\u00A0', ' ')
  }

  // Spaces, NBSP and narrow NBSP are dropped. A single comma or dot followed by exactly
  // 3 digits is taken as a thousands separator (1,000 = 1000); otherwise a comma is the
  // decimal separator.
  fun parse(s: String): Double? {
    val cleaned = s.replace(" ", "").replace("\u202F", "").replace("\u00A0", "")
    // Blank or space-only input gives null.
    if (cleaned.isEmpty()) return null
    val parts = cleaned.split(',', '.')
    // "1.000" and "12,500" give 1000 and 12500, while "1,5" and "1,50" give 1.5.
    if (parts.size == 2 && parts[1].length == 3)
      return (parts[0] + parts[1]).toDoubleOrNull()
    // With two or more separators, as in "1,234,567", the result is null.
    return cleaned.replace(',', '.').toDoubleOrNull()
  }
}
