/*
 * Builds the RecordingEntry for a planned recording, either from a live event or from a catch-up
 * recording. live works out the time window from the event, the user's margins and any matched
 * programme, then clamps it to fixed limits. catchUp takes the recording's window unchanged. Both
 * then go through entry, which copies event, league, team and channel details and names the file
 * through fileName.
 */
package app.dornetra.shared.recorder

import app.dornetra.shared.catchup.Recording
import app.dornetra.shared.match.ChannelMatch
import app.dornetra.shared.model.SportsEvent
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

/**
 * Turns an event (or a past play) into a planned recording.
 *
 * It expands the event's times by the user's margins and prefers the matched programme's
 * times when there is one, within fixed limits around the event.
 */
object RecordingPlan {

    /** A programme this far beyond the event's start is not this event's broadcast. */
    private val BROADCAST_MATCH_GRACE = 30.minutes

    /** Recording starts no more than this before the advertised kick-off. */
    private val MAX_LEAD_IN = 30.minutes

    /** Recording stops no more than this past the expected finish. */
    private val MAX_OVERRUN = 1.hours

    /**
     * Example: the event runs 20:00 to 22:00, with 10 early and 15 late minutes, and the programme
     * runs 19:45 to 22:30. The programme counts, since 19:45 is at or before 20:30 and 22:30 is
     * after 20:00. from is min(19:45, 19:50) = 19:45, which is not before 19:30. to is max(22:30,
     * 22:15) = 22:30, which is under the 23:00 cap.
     */
    fun live(
        event: SportsEvent,
        match: ChannelMatch,
        playlistId: String,
        prefs: RecorderPrefs,
        now: Instant,
        id: String,
    ): RecordingEntry {
        // Out-of-range preferences are clamped here, so a negative margin becomes zero and the
        // late margin never passes two hours.
        val earlyMargin = prefs.earlyMinutes.coerceIn(0, 30).minutes
        val lateMargin = prefs.lateMinutes.coerceIn(0, 120).minutes

        // The broadcast only counts when it is plausibly this event's.
        val broadcast = match.programme
            ?.takeIf { it.start <= event.start + BROADCAST_MATCH_GRACE && it.stop > event.start }

        val earliestAllowed = event.start - MAX_LEAD_IN
        var from = minOf(broadcast?.start ?: event.start, event.start - earlyMargin)
            .coerceAtLeast(earliestAllowed)
        val expectedTo = event.expectedEnd + lateMargin
        var to = maxOf(broadcast?.stop ?: expectedTo, expectedTo)
            .coerceAtMost(event.expectedEnd + MAX_OVERRUN)

        // Never start in the past, and always plan at least a minute.
        if (from < now) from = now
        // This runs after the past-start shift, so a window already over, or one moved forward
        // past its end, still gets one minute from now.
        to = maxOf(to, from + 1.minutes)

        return entry(event, match, playlistId, RecordingSource.Live, from, to, now, id)
    }

    /** From a catch-up match: the recording's own window is used as is. */
    fun catchUp(
        event: SportsEvent,
        recording: Recording,
        playlistId: String,
        now: Instant,
        id: String,
    ): RecordingEntry =
        entry(event, recording.match, playlistId, RecordingSource.CatchUp, recording.from, recording.to, now, id)

    /**
     * Teams are filled only when the event has exactly two participants; any other count leaves
     * the list empty.
     */
    private fun entry(
        event: SportsEvent,
        match: ChannelMatch,
        playlistId: String,
        source: RecordingSource,
        from: Instant,
        to: Instant,
        now: Instant,
        id: String,
    ) = RecordingEntry(
        id = id,
        eventId = event.id,
        title = event.name,
        league = event.league.name,
        leagueId = event.league.id,
        sport = event.league.sport.name,
        teams = event.participants
            .takeIf { it.size == 2 }
            .orEmpty()
            .map { RecordedTeam(it.id, it.name, it.colours?.primary, it.colours?.secondary) },
        playlistId = playlistId,
        channelId = match.channel.id,
        channelName = match.channel.name,
        source = source,
        from = from.toEpochMilliseconds(),
        to = to.toEpochMilliseconds(),
        gameStart = event.start.toEpochMilliseconds(),
        file = fileName(event, from, id),
        createdAt = now.toEpochMilliseconds(),
    )

    /** `2026-07-04 Manchester United v Chelsea a1b2.ts`. */
    fun fileName(event: SportsEvent, from: Instant, id: String): String {
        // Instant.toString is in UTC, so this is the UTC date of the start, not the local date.
        val day = from.toString().take(10) // ISO-8601 is already YYYY-MM-DD
        val title = event.name
            .map { c -> if (c.isLetterOrDigit() || c == ' ' || c == '-' || c == '.') c else ' ' }
            .joinToString("")
            .replace(Regex("\\s+"), " ")
            .trim()
            .take(60)
            .trimEnd('.', ' ')
            .ifEmpty { "Recording" }
        // An id shorter than four characters is used whole.
        return "$day $title ${id.take(4)}.ts"
    }

    /**
     * A generous estimate of what [entry] needs on disk, for the room check.
     */
    fun estimatedBytes(entry: RecordingEntry): Long {
        // About 8 Mbit/s for the whole planned length.
        return entry.planned.inWholeSeconds * 1_000_000
    }
}
