/*
 * Sorts the events that concern one follow id into live, upcoming and recent lists for a given
 * instant, using the isLiveAt and isFor extensions. Liveness is tested before the ended check, so
 * an event with Live status stays live past its expected end.
 */
package app.dornetra.shared.schedule

import app.dornetra.shared.model.EventStatus
import app.dornetra.shared.model.SportsEvent
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

/**
 * Schedule data for a single follow entity.
 * Events where the entity appears (followed, as league, or as participant)
 * are split into live, upcoming and recent buckets; recent only keeps events
 * that started within [BACK].
 */
data class FollowSchedule(
    val live: List<SportsEvent>,
    val upcoming: List<SportsEvent>,
    val recent: List<SportsEvent>,
) {
    companion object {
        /** Build a FollowSchedule for [followId] from a flat list of events. */
        fun of(events: List<SportsEvent>, followId: String, now: Instant): FollowSchedule {
            // distinctBy keeps the first event seen for each id.
            val relevant = events.filter { it.isFor(followId) }
                .distinctBy { it.id }

            val (live, nonLive) = relevant.partition { it.isLiveAt(now) }
            // Anything not finished and not past its expected end goes to upcoming.
            val (recent, upcoming) = nonLive.partition {
                it.status == EventStatus.Finished || it.expectedEnd <= now
            }

            // Recent is newest first; with BACK at four days, an event that started five days
            // before now is dropped.
            return FollowSchedule(
                live = live.sortedBy { it.start },
                upcoming = upcoming.sortedBy { it.start },
                recent = recent.filter { it.start > now - BACK }.sortedByDescending { it.start },
            )
        }

        val BACK = 4.toDuration(DurationUnit.DAYS)
        val AHEAD = 10.toDuration(DurationUnit.DAYS)
    }
}

/*
 * Predicates for FollowSchedule.of: isLiveAt counts a Live status, or a Scheduled event whose
 * window from start to expected end contains now; isFor matches an id against followed, league or
 * participants.
 */

fun SportsEvent.isLiveAt(now: Instant): Boolean =
    status == EventStatus.Live ||
        (status == EventStatus.Scheduled && start <= now && expectedEnd > now)

fun SportsEvent.isFor(followId: String): Boolean = when {
    followId in followed -> true
    league.id == followId -> true
    participants.any { it.id == followId } -> true
    else -> false
}
