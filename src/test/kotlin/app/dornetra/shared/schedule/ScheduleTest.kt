/*
 * Tests for the schedule helpers, run against one fixed instant. FollowSchedule sorts one followed
 * id's events into live, upcoming and recent lists, and TvHomeRow turns events into TV home-row
 * items with a title and a description. Every event comes from the shared factory, so each
 * expected list follows from its offset against the fixed instant and its status.
 */
package app.dornetra.shared.schedule

import app.dornetra.shared.model.EventStatus
import app.dornetra.shared.model.League
import app.dornetra.shared.model.Score
import app.dornetra.shared.model.Sport
import app.dornetra.shared.model.SportsEvent
import app.dornetra.shared.model.Team
import kotlin.test.*
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.datetime.TimeZone

class ScheduleTest {
    /**
     * A fixed instant keeps each result independent of the wall clock. It is 18:00 UTC, so an
     * event one hour later starts at 19:00, as the UTC description in the second test expects.
     */
    private val now = Instant.parse("2026-12-24T18:00:00Z")
    private val league = League("l", "Coastal League", Sport.Soccer)
    private val teams = listOf(Team("h", "Harbor"), Team("a", "Northgate"))
    /**
     * Every event is built in the single league with both teams as participants, unless
     * overridden. The followed and participants overrides let one event be matched by its own id
     * instead of a team, as the "cup" event is.
     */
    private fun ev(id: String, start: Instant, status: EventStatus = EventStatus.Scheduled, score: Score? = null,
                   followed: Set<String> = emptySet(), participants: List<Team> = teams) =
        SportsEvent(id, league, "Game $id", participants, start, status = status, followed = followed, score = score)

    @Test
    fun `a follow's schedule splits into live, upcoming and four days of recent`() {
        val events = listOf(
            ev("live", now - 1.hours),                          // scheduled, inside the 2 h soccer window
            ev("over", now - 3.hours),                          // past its expected end
            ev("old", now - 5.days, EventStatus.Finished),
            ev("recent", now - 3.days, EventStatus.Finished),
            ev("next", now + 2.hours), ev("soon", now + 1.hours),
            ev("cup", now + 1.hours, followed = setOf("cup"), participants = emptyList()),
        )
        // "h" is Harbor's id, so every event with the default participants is a candidate. The
        // "cup" event has no participants and is matched only when its own id is followed.
        val s = FollowSchedule.of(events, "h", now)
        assertEquals(listOf("live"), s.live.map { it.id })
        // Upcoming is ordered by start: "soon" (+1 h) comes before "next" (+2 h), though the input
        // lists them the other way round.
        assertEquals(listOf("soon", "next"), s.upcoming.map { it.id })
        // "over" still has Scheduled status but is past its window, so it counts as recent. The
        // finished game three days back is kept, and the one five days back falls outside the four
        // days.
        assertEquals(listOf("over", "recent"), s.recent.map { it.id })
        assertEquals(listOf("cup"), FollowSchedule.of(events, "cup", now).upcoming.map { it.id })
        // All seven events share league id "l", including "cup", which has no teams.
        assertEquals(7, events.count { it.isFor("l") })
        // A Live status counts as live even when the start time is still an hour away.
        assertTrue(ev("x", now + 1.hours, EventStatus.Live).isLiveAt(now))
        // A Postponed game is not live, even though an hour after its start would be inside the
        // window.
        assertFalse(ev("x", now - 1.hours, EventStatus.Postponed).isLiveAt(now))
    }

    @Test
    fun `the TV home row shows live games then the next hour, with scores hidden when spoiler-free`() {
        val events = listOf(
            ev("later", now + 61.minutes), ev("soon", now + 60.minutes),
            ev("live", now - 30.minutes, EventStatus.Live, Score(1, 0)),
            ev("done", now - 30.minutes, EventStatus.Finished),
        )
        val row = TvHomeRow.items(events, spoilerFree = false, now = now, zone = TimeZone.UTC)
        // The live game comes first. "soon", exactly 60 minutes ahead, is still inside the next
        // hour, while "later" at 61 minutes and the finished game are left out.
        assertEquals(listOf("live", "soon"), row.map { it.eventId })
        assertEquals("LIVE · 1–0 · Coastal League", row[0].description)
        assertEquals("Harbor v Northgate", row[0].title)
        assertEquals("Starts 19:00 · Coastal League", row[1].description)
        // With spoilerFree set, the score part is dropped from the live description.
        assertEquals("LIVE · Coastal League", TvHomeRow.items(events, true, now, TimeZone.UTC)[0].description)
        // Twelve games starting one to twelve minutes ahead all fall in the next hour, but the row
        // is capped at ten. The zone argument is omitted here, so its default is used.
        assertEquals(10, TvHomeRow.items((1..12).map { ev("$it", now + it.minutes) }, false, now).size)
    }
}
