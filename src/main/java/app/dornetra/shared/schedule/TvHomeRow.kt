/*
 * Turns a list of sports events into TV home-row items. items drops unusable events, orders live
 * and upcoming ones, then has toItem build each card's text, and toItem calls clock for the start
 * time of events that are not live.
 */
package app.dornetra.shared.schedule

import app.dornetra.shared.model.EventStatus
import app.dornetra.shared.model.SportsEvent
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Picks what sits in the TV home row: live events first, then events starting within a fixed
 * 60-minute window, de-duplicated by event and capped at ten. A quiet window therefore shows a
 * short row rather than filling it with distant fixtures.
 */
object TvHomeRow {

    private val SOON: Duration = 60.toDuration(DurationUnit.MINUTES)

    /**
     * An event is upcoming if it is not live and starts after now, up to and including now + soon;
     * with now 18:00 and the default soon, 19:00 is kept and 19:01 is not.
     */
    fun items(
        events: List<SportsEvent>,
        spoilerFree: Boolean,
        now: Instant,
        zone: TimeZone = TimeZone.currentSystemDefault(),
        soon: Duration = SOON,
    ): List<TvHomeItem> {
        // Cancelled, postponed and finished events never reach the row, whether or not they count
        // as live.
        val usable = events.filterNot {
            it.status == EventStatus.Cancelled || it.status == EventStatus.Postponed || it.status == EventStatus.Finished
        }
        val live = usable.filter { it.isLiveAt(now) }.sortedBy { it.start }
        // Upcoming only within the window, so a quiet hour yields a short row.
        val upcoming = usable
            .filter { !it.isLiveAt(now) && it.start > now && it.start <= now + soon }
            .sortedBy { it.start }

        // distinctBy keeps the first item for each id, so a live item wins over a later duplicate,
        // and the cap applies after de-duplication.
        return (live.map { it.toItem(live = true, spoilerFree, zone) } +
            upcoming.map { it.toItem(live = false, spoilerFree, zone) })
            .distinctBy { it.eventId }
            .take(10)
    }

    private fun SportsEvent.toItem(live: Boolean, spoilerFree: Boolean, zone: TimeZone): TvHomeItem {
        // Local copies let the null checks below smart-cast home and away.
        val home = home
        val away = away
        val title = if (home != null && away != null) "${home.name} v ${away.name}" else name
        // The score only surfaces for live team events outside spoiler-free mode.
        val revealedScore = score?.takeIf { live && !spoilerFree && home != null && away != null }
        // A non-live event shows its start time, and a live event shows its score only when one
        // was revealed.
        val lead = when {
            !live -> "Starts ${clock(start, zone)}"
            revealedScore != null -> "LIVE · ${revealedScore.home}–${revealedScore.away}"
            else -> "LIVE"
        }
        return TvHomeItem(
            eventId = id,
            title = title,
            description = "$lead · ${league.name}",
            live = live,
            start = start,
            end = expectedEnd,
            leagueId = league.id,
            homeId = home?.id,
            awayId = away?.id,
            homeColours = home?.colours,
            awayColours = away?.colours,
            homeName = home?.name,
            awayName = away?.name,
            leagueName = league.name,
        )
    }

    private fun clock(at: Instant, zone: TimeZone): String {
        val t: LocalDateTime = at.toLocalDateTime(zone)
        // Zero-padding gives 24-hour HH:mm, so 9:05 becomes "09:05".
        return "${t.hour.toString().padStart(2, '0')}:${t.minute.toString().padStart(2, '0')}"
    }
}
