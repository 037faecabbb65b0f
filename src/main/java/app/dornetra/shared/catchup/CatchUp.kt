/*
 * Decides whether a past sports event can be replayed from channels with an archive window, and
 * which period to play on each. find keeps the channels whose archive still reaches the event
 * start. It puts previously known matches ahead of those GameChannelMatcher finds in the guide,
 * then turns each into a Recording through recordingOf. recordingOf combines the event times, any
 * guide programme that covers the event and the channel's archive floor. Every function takes now
 * as an argument, so results depend only on what the caller passes.
 */
package app.dornetra.shared.catchup

import app.dornetra.shared.epg.EpgIndex
import app.dornetra.shared.epg.Programme
import app.dornetra.shared.match.Channel
import app.dornetra.shared.match.ChannelMatch
import app.dornetra.shared.match.GameChannelMatcher
import app.dornetra.shared.model.SportsEvent
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

/**
 * Pure catch-up logic: which channels can replay an event, over which period, and where to put
 * the play head.
 */
object CatchUp {

    /** Margin to keep clear of the edge of the archive window. */
    private val EDGE = 30.minutes

    /** Margin before the game starts. */
    private val BEFORE = 30.minutes

    /** Playback starts this long before the announced start. */
    private val LEAD_IN = 2.minutes

    /** Margin after the game stops: (actual end, else expected end) + 20 min. */
    private val AFTER = 20.minutes

    /**
     * The channels whose archive still reaches back to [at], with [EDGE] of margin on the edge of the
     * window. A zero or negative number of archive days counts as "no archive".
     */
    fun channelsCovering(channels: List<Channel>, at: Instant, now: Instant): List<Channel> =
        channels.filter { ch ->
            ch.archiveDays > 0 && at >= now - ch.archiveDays.days + EDGE
        }

    /** True if [at] is past and at least one channel can still replay it. */
    fun mayHave(channels: List<Channel>, at: Instant, now: Instant): Boolean =
        at < now && channelsCovering(channels, at, now).isNotEmpty()

    /**
     * The guide window to download for this event: from 3 h before kickoff to 1 h after the
     * expected end.
     */
    fun guideWindow(event: SportsEvent): ClosedRange<Instant> =
        (event.start - 3.hours)..(event.expectedEnd + 1.hours)

    /**
     * The event's replay, if any, on the archived channels that still cover its start. The
     * [known] matches come before those found in [guide].
     */
    fun find(
        event: SportsEvent,
        channels: List<Channel>,
        guide: EpgIndex,
        now: Instant,
        known: List<ChannelMatch>,
    ): CatchUpSearch {
        // Dropping channels without archive first separates the two failure cases: nothing
        // archived at all, versus archived but too short to reach the event.
        val archived = channels.filter { it.archiveDays > 0 }
        if (archived.isEmpty()) return CatchUpSearch.NoArchive
        val covering = channelsCovering(archived, event.start, now)
        // Reports the longest archive among archived channels; for example, channels with 3 and 7
        // days give TooOld(7).
        if (covering.isEmpty()) return CatchUpSearch.TooOld(days = archived.maxOf { it.archiveDays })
        val byId = covering.associateBy { it.id }
        val matched = GameChannelMatcher(covering, guide).match(event)
        val matchedById = matched.associateBy { it.channel.id }
        // Keyed by channel id and ordered by insertion, so each channel appears once and known
        // channels stay ahead of channels found only in the guide.
        val ordered = LinkedHashMap<String, ChannelMatch>()
        // Channels already known go first, with the fresh guide match if there is one.
        for (k in known) {
            // A known match whose channel no longer covers the event start is skipped.
            val ch = byId[k.channel.id] ?: continue
            ordered.getOrPut(ch.id) {
                // A fresh guide match wins; otherwise the known match is rebuilt with the current
                // channel, and its programme is kept only if it still covers the event.
                matchedById[ch.id] ?: k.copy(channel = ch, programme = k.programme?.takeIf { it.covers(event) })
            }
        }
        for (m in matched) {
            // getOrPut leaves in place any entry already added from known.
            ordered.getOrPut(m.channel.id) { m }
        }
        if (ordered.isEmpty()) return CatchUpSearch.NotFound
        return CatchUpSearch.Found(ordered.values.map { recordingOf(event, it, now) })
    }

    /**
     * The period to play: wide by default (the announced start does not line up exactly with the
     * stream), but narrowed by the guide programme when there is one. The play head is set [LEAD_IN]
     * before kickoff.
     */
    fun recordingOf(event: SportsEvent, match: ChannelMatch, now: Instant): Recording {
        // Example: start 20:00, expected end 21:50, no actual end, programme 19:45–22:00. from =
        // max(min(19:45, 19:55), 19:30) = 19:45, to = min(max(22:00, 21:55), 23:10) = 22:00, and
        // the play head is at 19:58.
        val programme = match.programme?.takeIf { it.covers(event) }
        val defaultFrom = event.start - BEFORE
        val defaultTo = (event.end ?: event.expectedEnd) + AFTER
        // The programme's start, at the latest 5 min before kickoff; with no programme, 10 min before.
        val from = maxOf(
            programme?.start?.let { minOf(it, event.start - 5.minutes) } ?: (event.start - 10.minutes),
            defaultFrom,
        )
        val to = minOf(
            maxOf(programme?.stop ?: defaultTo, event.expectedEnd + 5.minutes),
            // Whatever the guide's times, never play more than 1 h past the default end.
            defaultTo + 1.hours,
        )
        // Never ask for a moment the provider can no longer serve: clamp to the edge of its
        // archive window.
        val floor = now - match.channel.archiveDays.days + EDGE
        // Same floor formula as channelsCovering. If safeFrom passes to − 1 min, the maxOf below
        // keeps the coerceIn bounds ordered, and the play head lands on safeFrom.
        val safeFrom = if (from < floor) floor else from
        // The play head is bounded to [from, to - 1 min].
        val start = (event.start - LEAD_IN).coerceIn(safeFrom, maxOf(safeFrom, to - 1.minutes))
        return Recording(match, safeFrom, to, start)
    }

    /** The programme really covers the chosen event, not another show on the channel. */
    private fun Programme.covers(event: SportsEvent): Boolean =
        start <= event.start + 30.minutes && stop > event.start
}
