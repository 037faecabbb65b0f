/*
 * Predicates for FollowSchedule.of: isLiveAt counts a Live status, or a Scheduled event whose
 * window from start to expected end contains now; isFor matches an id against followed, league or
 * participants.
 */
@file:JvmName("FollowScheduleKt")

package app.dornetra.shared.schedule

import app.dornetra.shared.model.EventStatus
import app.dornetra.shared.model.SportsEvent
import kotlin.time.Instant

fun SportsEvent.isLiveAt(now: Instant): Boolean =
    status == EventStatus.Live ||
        (status == EventStatus.Scheduled && start <= now && expectedEnd > now)

fun SportsEvent.isFor(followId: String): Boolean = when {
    followId in followed -> true
    league.id == followId -> true
    participants.any { it.id == followId } -> true
    else -> false
}
