/*
 * Streams an XMLTV document into an EpgIndex of channels plus programme lists grouped by channel
 * id. parse walks start tags and hands each channel or programme element to readChannel or
 * readProgramme. Each of those consumes events up to the element's own end tag, so the outer loop
 * resumes after it. readProgramme applies, in order, the channel filter, the per-channel
 * GuideShift, the time window, description truncation and finally programmeFilter. parseXmltvTime
 * converts timestamps to Instants with its own calendar arithmetic in daysFromCivil.
 */
package app.dornetra.shared.epg

import kotlin.ranges.ClosedRange
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import nl.adaptivity.xmlutil.EventType
import nl.adaptivity.xmlutil.XmlReader

/**
 * Minimal streaming parser for the subset of XMLTV we care about:
 *
 * ```
 * <tv>
 *   <channel id="…"><display-name>…</display-name></channel>
 *   <programme start="…" stop="…" channel="…">
 *     <title>…</title><sub-title>…</sub-title><desc>…</desc>
 *     <category>…</category><category>…</category>
 *   </programme>
 * </tv>
 * ```
 *
 * Timestamps look like `20240612200000 +0200` and are converted to absolute [Instant]s.
 *
 * Knobs that keep memory manageable on huge feeds:
 *  - [window]: programmes entirely outside this span are dropped.
 *  - [channelFilter]: only the given channel ids are retained.
 *  - [maxDescription]: long `<desc>` texts are truncated to this many characters.
 */
class XmltvParser(
    private val window: ClosedRange<Instant>? = null,
    private val channelFilter: Set<String>? = null,
    private val maxDescription: Int? = null,
    private val programmeFilter: ((Programme) -> Boolean)? = null,
    /** Offset applied to programme times as they are read; [GuideShift.NONE] skips the lookup. */
    private val shift: GuideShift = GuideShift.NONE,
) {
    /** Same feed-shaping filters, with a different [shift]. */
    fun shifted(shift: GuideShift): XmltvParser =
        if (shift == this.shift) this
        else XmltvParser(window, channelFilter, maxDescription, programmeFilter, shift)

    /**
     * Channels keep document order; a repeated id replaces the earlier value but keeps its first
     * position. Programmes are grouped per channel id in document order and are not sorted, and a
     * group may exist for a channel that has no channel element.
     */
    fun parse(reader: XmlReader): EpgIndex {
        val channels = LinkedHashMap<String, EpgChannel>()
        val programmes = HashMap<String, MutableList<Programme>>()
        try {
            while (reader.hasNext()) {
                val token = reader.next()
                // Nested elements of channel and programme never reach this loop, because the
                // helpers consume them; unmatched wrappers such as tv just fall through to their
                // children.
                if (token != EventType.START_ELEMENT) continue
                when (reader.localName) {
                    "channel" -> readChannel(reader)?.let { channels[it.id] = it }
                    "programme" -> readProgramme(reader)?.let {
                        programmes.getOrPut(it.channelId) { mutableListOf() } += it
                    }
                }
            }
        } finally {
            // The reader is closed even when parsing throws, so it cannot be reused afterwards.
            reader.close()
        }
        return EpgIndex(channels, programmes)
    }

    private fun readChannel(reader: XmlReader): EpgChannel? {
        val id = reader.attr("id")
        val names = mutableListOf<String>()
        // The body is read even when the channel will be dropped, which leaves the reader just
        // past the closing channel tag.
        while (reader.hasNext()) {
            when (reader.next()) {
                EventType.START_ELEMENT -> when (reader.localName) {
                    "display-name" -> reader.readText().ifBlank { null }?.let { names += it.trim() }
                    else -> reader.skipElement()
                }
                EventType.END_ELEMENT -> break
                else -> {}
            }
        }
        if (id.isNullOrBlank()) return null
        if (channelFilter != null && id !in channelFilter) return null
        return EpgChannel(id, names)
    }

    private fun readProgramme(reader: XmlReader): Programme? {
        val channelId = reader.attr("channel")

        // Figure out whether this programme is even worth keeping before parsing its body.
        // The guide shift rides on here too: a shifted line still belongs to the
        // channel for filtering, but its on-air times move by the channel's offset.
        val channelOk = channelId != null && (channelFilter == null || channelId in channelFilter)
        // channelOk implies channelId is non-null, and the offset is looked up only for channels
        // that pass the filter; the same offset moves both start and stop.
        val shiftFor = if (channelOk && !shift.isNone) shift.of(channelId!!) else Duration.ZERO
        val start = if (channelOk) reader.attr("start")?.let { parseXmltvTime(it)?.plus(shiftFor) } else null
        val stop = if (channelOk) reader.attr("stop")?.let { parseXmltvTime(it)?.plus(shiftFor) } else null

        // A filtered-out channel or a missing or unparseable start ends here; skipElement still
        // consumes the body so the outer loop stays aligned.
        if (start == null) {
            reader.skipElement()
            return null
        }

        var title: String? = null
        var subTitle: String? = null
        var description: String? = null
        val categories = mutableListOf<String>()
        var previouslyShown = false
        var live = false
        while (reader.hasNext()) {
            when (reader.next()) {
                // readText runs for every title, sub-title and desc so their content is consumed,
                // but only the first occurrence of each is kept; blank categories are dropped.
                EventType.START_ELEMENT -> when (reader.localName) {
                    "title" -> reader.readText().let { if (title == null) title = it.trim() }
                    "sub-title" -> reader.readText().let { if (subTitle == null) subTitle = it.trim() }
                    "desc" -> reader.readText().let { if (description == null) description = it.trim() }
                    "category" -> reader.readText().trim().let { if (it.isNotEmpty()) categories += it }
                    "previously-shown" -> { previouslyShown = true; reader.skipElement() }
                    "live", "premiere" -> { live = true; reader.skipElement() }
                    else -> reader.skipElement()
                }
                EventType.END_ELEMENT -> break
                else -> {}
            }
        }

        // A missing, unparseable or non-positive stop becomes start plus one hour, e.g. start
        // 20:00 with stop 19:00 gives 21:00.
        val finalStop = stop?.takeIf { it > start } ?: (start + 1.hours)
        // Keeps any overlap with the window and treats its end as exclusive: with window 18:00 to
        // 22:00, a 21:30 to 23:00 programme is kept, one starting at 22:00 is dropped.
        if (window != null && (start >= window.endInclusive || finalStop <= window.start)) return null

        // Over-long descriptions are cut to maxDescription characters and end in an ellipsis.
        val shapedDescription = description?.takeIf { it.isNotEmpty() }?.let { d ->
            maxDescription?.let { max ->
                if (d.length > max) d.take(max).trimEnd() + "\u2026" else d
            } ?: d
        }

        // An absent title becomes empty, and empty sub-titles and descriptions become null. With
        // maxDescription 5, "Hello world" is shaped as "Hello…".
        val programme = Programme(
            channelId = channelId!!,
            start = start,
            stop = finalStop,
            title = title.orEmpty(),
            subTitle = subTitle?.takeIf { it.isNotEmpty() },
            description = shapedDescription,
            categories = categories,
            previouslyShown = previouslyShown,
            live = live,
        )
        // The filter sees the final shifted, clamped and truncated programme.
        if (programmeFilter != null && !programmeFilter.invoke(programme)) return null
        return programme
    }

    private fun XmlReader.attr(name: String): String? {
        // Matches on local name only, ignoring namespaces; the first match wins.
        for (i in 0 until attributeCount) if (getAttributeLocalName(i) == name) return getAttributeValue(i)
        return null
    }

    /**
     * Expects the reader to be on a start tag. Only text directly inside it is collected, so
     * <title>A<b>x</b>B</title> yields "AB". It returns after the matching end tag.
     */
    private fun XmlReader.readText(): String {
        val sb = StringBuilder()
        var depth = 1
        while (hasNext()) {
            when (next()) {
                EventType.TEXT, EventType.CDSECT, EventType.ENTITY_REF, EventType.IGNORABLE_WHITESPACE -> if (depth == 1) sb.append(text)
                EventType.START_ELEMENT -> depth++
                EventType.END_ELEMENT -> { depth--; if (depth == 0) return sb.toString() }
                else -> {}
            }
        }
        return sb.toString()
    }

    private fun XmlReader.skipElement() {
        var depth = 1
        // Expects the reader to be on a start tag and stops right after its matching end tag.
        while (hasNext() && depth > 0) {
            when (next()) {
                EventType.START_ELEMENT -> depth++
                EventType.END_ELEMENT -> depth--
                else -> {}
            }
        }
    }

    companion object {
        /**
         * Parse an XMLTV timestamp such as `20240612200000 +0200` (timezone optional, assumed UTC).
         */
        fun parseXmltvTime(value: String): Instant? {
            val v = value.trim()
            // Fields are read from this digit run only, so trailing seconds or extra digits never
            // reach the offset parsing.
            val digits = v.takeWhile { it.isDigit() }
            if (digits.length < 8) return null
            val year = digits.parsePart(0, 4)
            val month = digits.parsePart(4, 2)
            val day = digits.parsePart(6, 2)
            val hour = digits.parsePart(8, 2)
            val minute = digits.parsePart(10, 2)
            val second = digits.parsePart(12, 2)
            // Missing hour, minute or second count as 0 through parsePart, so "20240612" means
            // midnight UTC.
            if (month !in 1..12 || day !in 1..31 || hour > 23 || minute > 59 || second > 60) return null

            val rest = v.substring(digits.length).trim()
            // An offset needs a sign and four digits; anything shorter means UTC, and non-numeric
            // digits reject the whole timestamp.
            val offsetMinutes = if (rest.length >= 5 && (rest[0] == '+' || rest[0] == '-')) {
                val h = rest.substring(1, 3).toIntOrNull() ?: return null
                val m = rest.substring(3, 5).toIntOrNull() ?: return null
                (h * 60 + m) * (if (rest[0] == '-') -1 else 1)
            } else 0

            val epochDay = daysFromCivil(year, month, day)
            val epochSeconds = epochDay * 86_400L + hour * 3_600L + minute * 60L + second
            // Subtracting the offset yields UTC: "20240612200000 +0200" gives 20:00 minus 120
            // minutes, i.e. 18:00 UTC.
            return Instant.fromEpochSeconds(epochSeconds).minus(offsetMinutes.minutes)
        }

        /** Days since 1970-01-01 for a proleptic Gregorian calendar date. */
        private fun daysFromCivil(y0: Int, m: Int, d: Int): Long {
            // January and February count as months of the previous year, so a leap day falls at
            // the end of the computed year.
            val y = if (m <= 2) y0 - 1 else y0
            // Subtracting 399 makes the division round down for negative years; each era is 400
            // years or 146097 days.
            val era = (if (y >= 0) y else y - 399) / 400
            val yoe = (y - era * 400).toLong()
            // Day of year counted from 1 March using the 153/5 month-length formula, e.g. 1
            // January gives 306.
            val doy = ((153L * (if (m > 2) m - 3 else m + 9) + 2) / 5 + d - 1)
            val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
            // For 1970-01-01: era 4, yoe 369, doe 135080, and 4 × 146097 + 135080 − 719468 gives
            // 0.
            return era * 146097L + doe - 719468L
        }

        private fun String.parsePart(from: Int, len: Int): Int =
            if (length >= from + len) substring(from, from + len).toInt() else 0
    }
}
