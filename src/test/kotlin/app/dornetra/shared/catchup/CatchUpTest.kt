/*
 * Checks catch-up search for a finished match: which channels' archives still reach kick-off, how
 * known matches and guide listings become ordered timeshift recordings, and the window and
 * play-head offset of each. Kick-off is 20:00 and the guide lists the match on channel 3 from
 * 19:45 to 22:00, so one-day archives fall short while three- and seven-day ones reach back.
 */
package app.dornetra.shared.catchup

import app.dornetra.shared.epg.EpgIndex
import app.dornetra.shared.epg.Programme
import app.dornetra.shared.match.Channel
import app.dornetra.shared.match.ChannelMatch
import app.dornetra.shared.match.Quality
import app.dornetra.shared.model.League
import app.dornetra.shared.model.Sport
import app.dornetra.shared.model.SportsEvent
import app.dornetra.shared.model.Team
import app.dornetra.shared.xtream.XtreamClient
import app.dornetra.shared.xtream.XtreamCredentials
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.datetime.TimeZone
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

class CatchUpTest {
    private fun at(day: Int, hm: String) = Instant.parse("2026-12-${day}T$hm:00Z")
    private val event = SportsEvent(
        "e1", League("l1", "Coastal League", Sport.Soccer), "Harbor City FC vs Northgate United",
        listOf(Team("t1", "Harbor City FC"), Team("t2", "Northgate United")), at(24, "20:00"),
    )
    private val programme = Programme("g3", at(24, "19:45"), at(24, "22:00"), "Harbor City FC v Northgate United",
        null, null, emptyList(), false, true)
    private val guide = EpgIndex(emptyMap(), mapOf("g3" to listOf(programme)))
    private val none = Channel("0", "News 24")
    private val short = Channel("1", "Sports 1", archiveDays = 1)
    private val long = Channel("3", "Sports 3", epgChannelId = "g3", archiveDays = 3)
    private val week = Channel("9", "Sports 9", archiveDays = 7)
    private val now = at(26, "12:00") // 40 h after kick-off

    @Test
    fun `a past game is found on archive channels and becomes a timeshift recording`() {
        val known = listOf(ChannelMatch(week, 50, emptySet(), null, Quality.HD), ChannelMatch(short, 50, emptySet(), null, Quality.HD))
        // Channel 0 has no archive and channel 1's one-day archive reaches back only to 16 hours
        // after kick-off; channel 3 is found through its guide listing.
        val found = assertIs<CatchUpSearch.Found>(CatchUp.find(event, listOf(none, short, long, week), guide, now, known))
        // The known channel comes first; the one whose archive no longer reaches kick-off is dropped.
        assertEquals(listOf("9", "3"), found.recordings.map { it.channel.id })
        val onGuide = found.recordings[1]
        // From the guide: start 19:45, end 22:00 plus 5 minutes, and a 13-minute offset so
        // playback opens 2 minutes before kick-off.
        assertEquals(Triple(at(24, "19:45"), at(24, "22:05"), 13.minutes), Triple(onGuide.from, onGuide.to, onGuide.startOffset))
        val noGuide = found.recordings[0] // default window: 10 min before to 20 min after the expected end
        // With no listing, 19:50 to 22:20 implies an expected end of 22:00; the 8-minute offset
        // again opens playback at 19:58.
        assertEquals(Triple(at(24, "19:50"), at(24, "22:20"), 8.minutes), Triple(noGuide.from, noGuide.to, noGuide.startOffset))

        HttpClient(CIO).use { http ->
            val url = XtreamClient(http, XtreamCredentials("http://127.0.0.1:1", "u", "p"))
                .timeshiftUrl(onGuide.channel.id.toLong(), onGuide.from, onGuide.to - onGuide.from, TimeZone.UTC)
            // 140 is the window length in minutes, 19:45 to 22:05, and 3 is the channel id.
            assertEquals("http://127.0.0.1:1/timeshift/u/p/140/2026-12-24:19-45/3.ts", url)
        }
    }

    @Test
    fun `archive windows decide coverage, and a game past them is refused`() {
        val all = listOf(none, short, long)
        // Of these three, only the three-day archive reaches back to kick-off.
        assertEquals(listOf(long), CatchUp.channelsCovering(all, event.start, now))
        assertTrue(CatchUp.mayHave(all, event.start, now))
        assertFalse(CatchUp.mayHave(listOf(none, short), event.start, now))
        assertFalse(CatchUp.mayHave(all, now + 1.hours, now)) // not yet played
        // The guide is searched from 3 hours before kick-off to 3 hours after.
        assertEquals(at(24, "17:00")..at(24, "23:00"), CatchUp.guideWindow(event))

        assertEquals(CatchUpSearch.NoArchive, CatchUp.find(event, listOf(none), guide, now, emptyList()))
        // TooOld carries the archive depth on offer, one day here.
        assertEquals(CatchUpSearch.TooOld(days = 1), CatchUp.find(event, listOf(none, short), guide, now, emptyList()))
        // The archive covers the game, but with no listing and no known match there is nothing to
        // record.
        assertEquals(CatchUpSearch.NotFound, CatchUp.find(event, listOf(long), EpgIndex.EMPTY, now, emptyList()))

        // Near the archive's edge the recording starts 30 min inside it, and the play head with it.
        val late = at(26, "19:55")
        val edge = CatchUp.recordingOf(event, ChannelMatch(long.copy(archiveDays = 2), 80, emptySet(), programme, Quality.HD), late)
        // late is 47 h 55 min after kick-off, so a two-day archive begins at 19:55; 30 minutes
        // inside that gives 20:25, past kick-off, hence an offset of 0.
        assertEquals(Triple(at(24, "20:25"), at(24, "22:05"), 0.minutes), Triple(edge.from, edge.to, edge.startOffset))
    }
}
