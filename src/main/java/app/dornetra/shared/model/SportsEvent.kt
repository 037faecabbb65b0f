/*
 * One fixture: its league, participants in order, timing, status, followed ids and optional score.
 */
package app.dornetra.shared.model

import kotlin.time.Instant

/**
 * A sports event.
 */
data class SportsEvent(
    val id: String,
    val league: League,
    val name: String,
    val participants: List<Team>,
    val start: Instant,
    val end: Instant? = null,
    val status: EventStatus = EventStatus.Scheduled,
    val followed: Set<String> = emptySet(),
    val score: Score? = null,
) {
    /**
     * The first participant counts as home; null when the list is empty.
     */
    val home: Team? get() = participants.getOrNull(0)
    /**
     * The second participant is away; null with fewer than two participants.
     */
    val away: Team? get() = participants.getOrNull(1)

    /** Explicit end if known, otherwise start plus the sport's typical duration. */
    val expectedEnd: Instant get() = end ?: start + league.sport.typicalDuration
}
