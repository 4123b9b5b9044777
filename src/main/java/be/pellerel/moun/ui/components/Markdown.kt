/*
 * Renders a small markdown subset as Compose text. parse splits the input into heading, bullet and
 * paragraph lines. inline turns each line's text into an AnnotatedString with bold spans and, when
 * a seek callback is given, clickable timecodes. MarkdownText stacks these lines in a column
 * spaced 8dp apart, optionally inside a SelectionContainer. whatsappToMarkdown rewrites
 * single-star bold into the double-star form that inline recognizes.
 */
package be.pellerel.moun.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import be.pellerel.moun.data.Format
import be.pellerel.moun.ui.theme.Moun

/**
 * Tiny block markdown renderer: headings, paragraphs, bullets (indented by
 * their depth) and inline bold. Bracketed timecodes become tappable seek links.
 */
private fun parse(text: String): List<MdLine> =
    text.split("\n").mapNotNull { raw ->
        var line = raw.replace("\t", "  ")
        // Matching runs on the trimmed text, and blank lines are dropped entirely, so runs of
        // empty lines add no extra space beyond the column's fixed gap.
        val trimmed = line.trim()
        if (trimmed.isEmpty()) return@mapNotNull null

        // One to four hashes followed by whitespace make a heading whose level is the hash count;
        // "#####" or "#title" with no space falls through to a paragraph.
        Regex("^(#{1,4})\\s+").find(trimmed)?.let { m ->
            return@mapNotNull MdLine.Heading(trimmed.substring(m.range.last + 1), m.groupValues[1].length)
        }
        // A line such as "**bold**" is not a bullet, because the first star must be followed by
        // whitespace.
        Regex("^[-*]\\s+").find(trimmed)?.let { m ->
            val body = trimmed.substring(m.range.last + 1)
            // Leading spaces are counted on the untrimmed line after tabs became two spaces, so a
            // tab adds one level: "    - x" gives depth 2, "\t- x" depth 1, and three spaces also
            // give depth 1.
            var leading = 0
            while (leading < line.length && line[leading] == ' ') leading++
            line = line.substring(0, leading)
            return@mapNotNull MdLine.Bullet(body, line.length / 2)
        }
        // Everything else, including unmatched heading-like text, becomes a paragraph.
        MdLine.Paragraph(trimmed)
    }

fun inline(s: String, onSeek: ((Double) -> Unit)?): AnnotatedString =
    buildAnnotatedString {
        // last marks the end of the previous match, so text between matches is copied unchanged.
        var last = 0
        // Group 1 captures bold text without its stars; group 2 captures a bracketed m:ss, mm:ss
        // or h:mm:ss timecode such as [1:05:30].
        for (m in Regex("\\*\\*([^*]+)\\*\\*|\\[(\\d{1,2}:\\d{2}(?::\\d{2})?)]").findAll(s)) {
            append(s.substring(last, m.range.first))
            val bold = m.groups[1]?.value
            val clock = m.groups[2]?.value
            when {
                bold != null ->
                    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) { append(bold) }
                // With no onSeek, a timecode reaches the else branch and is appended as plain text
                // with its brackets.
                clock != null && onSeek != null -> {
                    // Tappable timecode -> seek link in the accent color.
                    val at = Format.parseClock(clock) ?: 0.0
                    withLink(
                        LinkAnnotation.Clickable(
                            "seek",
                            TextLinkStyles(SpanStyle(color = Moun.accent)),
                        ) { onSeek(at) },
                    ) { append("[$clock]") }
                }
                else -> append(m.value)
            }
            // Advance past the whole match, stars or brackets included.
            last = m.range.last + 1
        }
        // Appends the tail after the last match, or the whole string when nothing matched.
        append(s.substring(last))
    }

/** WhatsApp-style bold (*x*) -> markdown bold (**x**). */
fun whatsappToMarkdown(s: String): String =
    s.replace(Regex("(?<![*\\w])\\*([^*\\n]+)\\*(?![*\\w])"), "**$1**")

@Composable
fun MarkdownText(
    text: String,
    modifier: Modifier = Modifier,
    selectable: Boolean = true,
    onSeek: ((Double) -> Unit)? = null,
) {
    // One content lambda is shared by both wrappers chosen at the end.
    val content: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            for (line in parse(text)) {
                // Levels 1–2 render at 16.5sp in ink; levels 3–4 render at 14.5sp in the muted
                // color.
                when (line) {
                    is MdLine.Heading ->
                        Text(
                            inline(line.text, onSeek),
                            modifier = Modifier.padding(top = 10.dp),
                            color = if (line.level <= 2) Moun.ink else Moun.muted,
                            fontSize = if (line.level <= 2) 16.5.sp else 14.5.sp,
                            fontWeight = FontWeight.Medium,
                        )
                    is MdLine.Bullet ->
                        Row(
                            modifier = Modifier.padding(start = (line.depth * 16).dp),
                            horizontalArrangement = Arrangement.spacedBy(9.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // The 9dp top padding lowers the accent dot, so it lines up with the
                            // first text line and not with the row's top edge.
                            Box(
                                Modifier
                                    .padding(top = 9.dp)
                                    .size(4.5.dp)
                                    .clip(CircleShape)
                                    .background(Moun.accent),
                            )
                            Text(
                                inline(line.text, onSeek),
                                color = Moun.ink,
                                fontSize = 15.5.sp,
                                lineHeight = 22.sp,
                            )
                        }
                    is MdLine.Paragraph ->
                        Text(
                            inline(line.text, onSeek),
                            color = Moun.ink,
                            fontSize = 15.5.sp,
                            lineHeight = 22.sp,
                        )
                }
            }
        }
    }
    // The caller's modifier goes on the wrapper; text is selectable only inside the
    // SelectionContainer.
    if (selectable) SelectionContainer(modifier) { content() } else Box(modifier) { content() }
}
