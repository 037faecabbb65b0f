/*
 * Parses HLS playlist text in one stateless pass. A master playlist yields the resolved URI of its
 * first variant, which the caller must fetch and parse next. A media playlist yields the
 * wall-clock end of its last dated segment and a hold-back distance.
 */
package app.dornetra.shared.delay

import kotlin.time.Instant

/**
 * Reads an HLS playlist for where the live edge is (in wall-clock time) and
 * how far behind it the player is held.
 *
 * Pure: it takes text and returns numbers.
 */
object HlsClock {

    /** What a playlist tells us. */
    sealed interface Parsed {
        /** The master lists variants; the caller must fetch this one next. */
        data class Master(val variant: String) : Parsed

        /** @property edgeMs wall-clock time of the newest complete segment, if
         *  the playlist says it in absolute time. */
        data class Media(val edgeMs: Long?, val holdBackMs: Long) : Parsed
    }

    /** Null when the text is not HLS at all. */
    fun parse(text: String, baseUrl: String): Parsed? {
        val lines = text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        if (lines.firstOrNull() != "#EXTM3U") return null

        // Any STREAM-INF tag makes this a master playlist; only the first variant is used, and its
        // URI is the next untagged line.
        val variant = lines.indexOfFirst { it.startsWith("#EXT-X-STREAM-INF") }
        if (variant >= 0) {
            val uri = lines.drop(variant + 1).firstOrNull { !it.startsWith("#") } ?: return null
            return Parsed.Master(resolve(baseUrl, uri))
        }

        // Used when TARGETDURATION is missing or unparsable, which gives a fallback hold-back of
        // 18000 ms.
        var targetDuration = 6.0
        var edgeMs: Long? = null
        // PROGRAM-DATE-TIME dates the next segment; each segment URI moves it
        // on by that segment's duration.
        var programDateMs: Long? = null
        var segmentSeconds = 0.0
        var holdBackSeconds: Double? = null

        for (line in lines) {
            when {
                line.startsWith("#EXT-X-TARGETDURATION:") ->
                    targetDuration = line.substringAfter(':').toDoubleOrNull() ?: targetDuration
                // The regex needs a colon or comma before HOLD-BACK, so PART-HOLD-BACK is skipped;
                // a later SERVER-CONTROL line overwrites an earlier one, even with null.
                line.startsWith("#EXT-X-SERVER-CONTROL:") -> {
                    // HOLD-BACK: how far behind the live edge a player should stay.
                    holdBackSeconds = Regex("(?:^|[:,])HOLD-BACK=([0-9.]+)")
                        .find(line)?.groupValues?.get(1)?.toDoubleOrNull()
                }
                // Matched before EXT-X-DISCONTINUITY below: the second is a
                // prefix of the first, and treating one as the other would
                // discard every PROGRAM-DATE-TIME after a counter bump.
                line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE") -> Unit
                line.startsWith("#EXT-X-PROGRAM-DATE-TIME:") ->
                    programDateMs = parseDate(line.substringAfter(':'))
                line.startsWith("#EXTINF:") ->
                    segmentSeconds = line.substringAfter(':').substringBefore(',').toDoubleOrNull() ?: 0.0
                line.startsWith("#EXT-X-DISCONTINUITY") -> {
                    // Timeline broke: whatever date we were carrying no longer
                    // describes the segments that follow, so the edge is unknown.
                    programDateMs = null
                }
                !line.startsWith("#") -> {
                    // A segment URI: its end time becomes the date of the next one.
                    edgeMs = programDateMs?.let { it + (segmentSeconds * 1000).toLong() }
                    // For example, a date of 10:00:00.000 followed by EXTINF:4.0 gives an edge of
                    // 10:00:04.000, which then dates the next segment. A URI that follows a
                    // DISCONTINUITY with no new date resets the edge to null.
                    programDateMs = edgeMs
                }
            }
        }

        // Without HOLD-BACK, fall back to three target durations.
        val holdBack = (holdBackSeconds ?: (3 * targetDuration)) * 1000
        // For example, HOLD-BACK=12.5 gives 12500, and with no HOLD-BACK, TARGETDURATION:4 gives
        // 12000; fractions of a millisecond are truncated.
        return Parsed.Media(edgeMs = edgeMs, holdBackMs = holdBack.toLong())
    }

    /** `2026-07-14T14:14:59.840-0400` → epoch millis. */
    private fun parseDate(text: String): Long? = try {
        // "-0400" → "-04:00", which is what Instant.parse expects.
        val fixed = text.trim().replace(Regex("([+-]\\d{2})(\\d{2})$"), "$1:$2")
        // Offsets already written with a colon, or as Z, are left unchanged by the regex.
        Instant.parse(fixed).toEpochMilliseconds()
    } catch (_: Exception) {
        null
    }

    private fun resolve(base: String, uri: String): String = when {
        uri.startsWith("http://") || uri.startsWith("https://") -> uri
        // A root-relative URI keeps the base's scheme and host but drops its path. Any other URI
        // replaces the last path segment, so /live/index.m3u8 with v1.m3u8 becomes /live/v1.m3u8.
        uri.startsWith("/") -> "${base.substringBefore("://")}://" +
            base.substringAfter("://").substringBefore('/') + uri
        else -> base.substringBeforeLast('/') + "/" + uri
    }
}
