/*
 * Checks how RecordingPlan turns an event and a channel match into a recording entry: its window,
 * file name, team details and game offset, for both live and catch-up sources. All times fall on
 * one day, with kickoff at 20:00. The last test passes such entries to Recorder.schedule. It
 * checks each refusal, thrown as a ScheduleProblem, and the next start reported to the host.
 */
package app.dornetra.shared.recorder

import app.dornetra.shared.api.FakeDornetraApi
import app.dornetra.shared.catchup.Recording
import app.dornetra.shared.epg.Programme
import app.dornetra.shared.match.Channel
import app.dornetra.shared.match.ChannelMatch
import app.dornetra.shared.match.Quality
import app.dornetra.shared.model.League
import app.dornetra.shared.model.Sport
import app.dornetra.shared.model.SportsEvent
import app.dornetra.shared.model.Team
import app.dornetra.shared.model.TeamColours
import app.dornetra.shared.storage.MemoryBlobStore
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

class RecordingPlanTest {
    /**
     * Builds a UTC instant on the test day from an HH:mm string.
     */
    private fun at(hm: String) = Instant.parse("2026-12-24T$hm:00Z")
    private val event = SportsEvent(
        "e1", League("l1", "Coastal League", Sport.Soccer), "Harbor City FC vs Northgate United",
        listOf(Team("t1", "Harbor City FC", colours = TeamColours(0xFF0000, 0x00FF00)), Team("t2", "Northgate United")),
        at("20:00"),
    )
    /**
     * Without from there is no guide programme. When from is given, to must be given too.
     */
    private fun match(from: String? = null, to: String? = null) = ChannelMatch(
        Channel("7", "Sports 7"), 85, emptySet(),
        from?.let { Programme("g7", at(it), at(to!!), "Harbor City v Northgate", null, null, emptyList(), false, true) },
        Quality.HD,
    )
    /**
     * Margins of 10 minutes before and 15 minutes after.
     */
    private val prefs = RecorderPrefs(earlyMinutes = 10, lateMinutes = 15)

    @Test
    fun `a live plan takes the guide programme's window and names the file after the game`() {
        val e = RecordingPlan.live(event, match("19:45", "22:30"), "pl", prefs, at("12:00"), "a1b2c3")
        // The guide window from 19:45 to 22:30 lies within the limits and is kept as it is.
        assertEquals(at("19:45") to at("22:30"), e.start to e.end)
        assertEquals(RecordingStatus.Scheduled to RecordingSource.Live, e.status to e.source)
        assertEquals(Triple("7", "Sports 7", "pl"), Triple(e.channelId, e.channelName, e.playlistId))
        assertEquals(listOf(RecordedTeam("t1", "Harbor City FC", 0xFF0000, 0x00FF00), RecordedTeam("t2", "Northgate United")), e.teams)
        // The name joins the date, the event name and the first four characters of the id.
        assertEquals("2026-12-24 Harbor City FC vs Northgate United a1b2.ts", e.file)
        assertEquals(13.minutes, e.gameOffset()) // kickoff 15 min in, less the 2 min lead-in
    }

    @Test
    fun `the plan window is clamped, ignores another broadcast and never starts in the past`() {
        // Returns the plan's start and end for the given match, prefs and current time.
        fun window(m: ChannelMatch, p: RecorderPrefs = prefs, now: String = "12:00") =
            RecordingPlan.live(event, m, "pl", p, at(now), "id").let { it.start to it.end }
        // A long programme is cut to 30 min before kick-off and 1 h past the expected end.
        assertEquals(at("19:30") to at("23:00"), window(match("17:00", "23:59")))
        // A programme starting more than 30 min after kick-off is not this game's broadcast.
        assertEquals(at("19:50") to at("22:15"), window(match("20:31", "23:00")))
        // Out-of-range margins are clamped (early 0, late capped, then the 1 h overrun cap).
        assertEquals(at("20:00") to at("23:00"), window(match(), RecorderPrefs(earlyMinutes = -5, lateMinutes = 500)))
        // A start already in the past moves to now. The end stays 22:15, which is 20:00 plus two
        // hours plus the 15-minute late margin, as in the no-programme case above.
        assertEquals(at("21:00") to at("22:15"), window(match(), now = "21:00"))
        // At 23:30 the game's window is already over, so the plan starts now and lasts one minute.
        assertEquals(at("23:30") to at("23:31"), window(match(), now = "23:30"))
        // Catch-up keeps the recording's own window.
        val c = RecordingPlan.catchUp(event, Recording(match(), at("19:45"), at("22:00"), at("19:58")), "pl", at("23:30"), "id")
        // Although now is 23:30, the recording's own window from 19:45 to 22:00 is kept.
        assertEquals(Triple(RecordingSource.CatchUp, at("19:45"), at("22:00")), Triple(c.source, c.start, c.end))
        // The colon, slash and question mark are dropped, and the id is cut to four characters.
        assertEquals("2026-12-24 Derby A B abcd.ts", RecordingPlan.fileName(event.copy(name = "Derby: A/B?"), at("19:45"), "abcdef"))
        // A name with nothing left falls back to Recording, and an id shorter than four characters
        // is kept whole.
        assertEquals("2026-12-24 Recording x.ts", RecordingPlan.fileName(event.copy(name = "??"), at("19:45"), "x"))
    }

    @Test
    fun `schedule refuses non-Pro, finished, duplicate and oversized recordings`() {
        // One billion bytes free, less than the plan needs.
        val files = MemoryRecordingFiles(free = 1_000_000_000L)
        var next: Instant? = null
        val recorder = Recorder(
            HttpClient(CIO), FakeDornetraApi(), { null }, files, MemoryBlobStore(),
            CoroutineScope(Dispatchers.Unconfined), clock = object : Clock { override fun now() = at("12:00") },
        )
        // Captures each next start the recorder reports.
        recorder.host = object : RecorderHost { override fun nextStartChanged(at: Instant?) { next = at } }
        val entry = RecordingPlan.live(event, match("19:45", "22:30"), "pl", prefs, at("12:00"), "r1")
        // isPro has not been set to true yet.
        assertFailsWith<ScheduleProblem.NotPro> { recorder.schedule(entry) }
        recorder.isPro = { true }
        // An entry that ends at the current time is refused.
        assertFailsWith<ScheduleProblem.AlreadyOver> { recorder.schedule(entry.copy(to = at("12:00").toEpochMilliseconds())) }
        val noRoom = assertFailsWith<ScheduleProblem.NoRoom> { recorder.schedule(entry) }
        // 2 h 45 min at ~8 Mbit/s plus 500 MiB of headroom.
        assertEquals(9_900_000_000L + 524_288_000L to 1_000_000_000L, noRoom.needed to noRoom.free)
        files.free = null // unknown free space never blocks
        recorder.schedule(entry)
        assertEquals(listOf("r1"), recorder.entries.value.map { it.id })
        // The host is told the new entry's start.
        assertEquals(at("19:45"), next)
        // The same plan under another id is refused as already recorded.
        assertFailsWith<ScheduleProblem.AlreadyRecorded> { recorder.schedule(entry.copy(id = "r2")) }
    }
}
