/*
 * Checks the TV guide helpers on minute offsets from 20:00: TvGuide rows, grid steps, snapping and
 * sport detection; ChannelZapper wrap-around; and GuideReminders, whose reminders persist in a
 * blob store, fire once and follow their programme when the listing moves.
 */
package app.dornetra.shared.guide

import app.dornetra.shared.epg.Programme
import app.dornetra.shared.storage.MemoryBlobStore
import kotlin.test.*
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.test.runTest

class GuideTest {
    private val t20 = Instant.parse("2026-12-24T20:00:00Z")
    private fun at(min: Int) = t20 + min.minutes
    private fun prog(from: Int, to: Int, title: String = "Show", cats: List<String> = emptyList()) =
        Programme("g1", at(from), at(to), title, null, null, cats, false, false)

    @Test
    fun `a guide row is gap-free over the range and long gaps split at grid steps`() {
        val a = prog(-30, 15)
        val b = prog(30, 120)
        // a is clipped to start at 0, the 15 to 30 gap becomes a null cell, and b is cut at 60.
        val row = TvGuide.row(listOf(a, b), at(0), at(60))
        assertEquals(listOf(Triple(a, 0, 15), Triple(null, 15, 30), Triple(b, 30, 60)),
            row.map { Triple(it.programme, (it.start - t20).inWholeMinutes.toInt(), (it.stop - t20).inWholeMinutes.toInt()) })
        val gaps = TvGuide.steps(TvGuide.row(emptyList(), at(10), at(80)))
        assertEquals(listOf(10, 30, 60, 80), gaps.map { (it.start - t20).inWholeMinutes.toInt() } + 80)
        // Snapping floors to 30 minutes even before the epoch: -10 s becomes -1800 s.
        assertEquals(Instant.fromEpochSeconds(-1800), TvGuide.snap(Instant.fromEpochSeconds(-10)))
        assertEquals(a, TvGuide.at(listOf(a, b), at(5)))
        assertNull(TvGuide.at(listOf(a, b), at(20)))
        assertEquals(0.5f, TvGuide.progress(prog(0, 60), at(30)))
        assertTrue(TvGuide.isSport(prog(0, 1, "Arsenal v Chelsea")))
        assertTrue(TvGuide.isSport(prog(0, 1, "Match", listOf("Motorsport"))))
        assertFalse(TvGuide.isSport(prog(0, 1, "Avs B", listOf("News"))))
    }

    @Test
    fun `zapping wraps at both ends and enters from outside the list`() {
        val z = ChannelZapper(listOf("a", "b", "c"))
        assertEquals("c", z.step("a", -1))
        assertEquals("a", z.step("c", 1))
        // From a channel not in the list, step 0 lands on the first and -1 on the last.
        assertEquals("a", z.step("x", 0))
        assertEquals("c", z.step("x", -1))
        assertEquals("x", ChannelZapper(emptyList()).step("x", 1))
    }

    @Test
    fun `a reminder fires once at its lead time, survives a reload and is pruned after the start`() = runTest {
        val blob = MemoryBlobStore()
        val reminders = GuideReminders(blob)
        val show = prog(0, 60)
        val r = reminders.add("ch1", "One", show, lead = 5)
        assertTrue(reminders.has("ch1", show))
        // Lead 5 puts the reminder 5 minutes before the show's start.
        assertEquals(at(-5), reminders.nextAt())
        assertEquals(emptyList(), reminders.takeDue(at(-6)))
        val reloaded = GuideReminders(blob)
        // A second instance on the same blob sees the reminder and fires it, and it does not fire
        // again.
        assertEquals(listOf(r.id), reloaded.takeDue(at(-5)).map { it.id })
        assertEquals(emptyList(), reloaded.takeDue(at(-4)))
        assertNull(reloaded.nextAt())
        reloaded.setLead(r.id, 0) // re-arms
        assertEquals(listOf(r.id), reloaded.takeDue(at(1)).map { it.id })
        // The last lead used is persisted too.
        assertEquals(0, GuideReminders(blob).lastLead)
        // Unfired and more than 15 minutes late: never fires, and is dropped.
        reloaded.add("ch2", "Two", show, lead = 0)
        assertEquals(emptyList(), reloaded.takeDue(at(15)).filter { it.channelId == "ch2" })
        assertEquals(listOf("ch1"), reloaded.all.value.map { it.channelId })
        assertEquals("5 min before", Reminders.leadText(5))
    }

    @Test
    fun `a reminder follows its programme when the listing moves`() = runTest {
        val reminders = GuideReminders(MemoryBlobStore())
        val r = reminders.add("ch1", "One", prog(0, 60, "Derby"), lead = 2)
        // The reminder moves to DERBY at 45 to 105, so titles match regardless of case; the
        // earlier Derby is not chosen.
        reminders.follow { listOf(prog(-240, -200, "Derby"), prog(45, 105, "DERBY"), prog(10, 20, "Other")) }
        val moved = reminders.all.value.single()
        assertEquals(at(45) to at(105), moved.start to moved.stop)
        // After the move, the old id no longer finds a reminder.
        assertNull(reminders.find(r.id))
    }
}
