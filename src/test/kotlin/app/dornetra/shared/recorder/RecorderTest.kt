/*
 * Drives Recorder end to end. Plans are scheduled, a recording seat is taken from FakeDornetraApi,
 * a ProviderStub stream is saved into MemoryRecordingFiles, and entries are kept in a
 * MemoryBlobStore. Recorder publishes its entries as a flow and reports progress through a
 * RecorderHost. The tests await both, under timeouts. The first test uses a real thread and a
 * sped-up clock so that a recording actually runs. The others use Dispatchers.Unconfined and a
 * frozen clock, so each call's effect is read straight after it returns.
 */
package app.dornetra.shared.recorder

import app.dornetra.shared.api.FakeDornetraApi
import app.dornetra.shared.api.Plan
import app.dornetra.shared.api.SeatResult
import app.dornetra.shared.match.Channel
import app.dornetra.shared.match.ChannelMatch
import app.dornetra.shared.match.Quality
import app.dornetra.shared.model.League
import app.dornetra.shared.model.Sport
import app.dornetra.shared.model.SportsEvent
import app.dornetra.shared.model.Team
import app.dornetra.shared.storage.MemoryBlobStore
import app.dornetra.shared.xtream.XtreamCredentials
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import stubs.provider.ProviderStub
import java.util.concurrent.Executors
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.nanoseconds
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

class RecorderTest {
    private val soccer = League("l1", "Coastal League", Sport.Soccer)
    /**
     * The single HD channel, id 7, that every plan here records from.
     */
    private val channel = ChannelMatch(Channel("7", "Sports 7"), 80, emptySet(), null, Quality.HD)

    /** A game that ends [endsIn] from [now], planned with no margins. */
    private fun plan(now: Instant, id: String, endsIn: kotlin.time.Duration = 0.seconds) = RecordingPlan.live(
        SportsEvent("ev-$id", soccer, "Harbor City v Northgate", listOf(Team("a", "Harbor City"), Team("b", "Northgate")),
            start = now - 1.hours, end = now + endsIn),
        channel, "pl", RecorderPrefs(earlyMinutes = 0, lateMinutes = 0), now, id,
    )

    @Test
    fun `a Pro recording takes a seat, saves the live stream and finishes Done, and a running one extended keeps recording`() = runBlocking<Unit> {
        ProviderStub("u", "p").use { stub ->
            // The recorder's clock runs 20x fast, so the plan's one-minute minimum lasts 3 s.
            val t0 = Clock.System.now(); val n0 = System.nanoTime()
            // Elapsed real time since n0 is multiplied by 20 and added to t0.
            val fast = object : Clock { override fun now() = t0 + ((System.nanoTime() - n0) * 20).nanoseconds }
            val api = FakeDornetraApi(Plan.Pro)
            val files = MemoryRecordingFiles()
            // All of the recorder's coroutines run on this one thread.
            val pool = Executors.newSingleThreadExecutor { Thread(it).apply { isDaemon = true } }.asCoroutineDispatcher() // a failure doesn't hang the run
            // SupervisorJob keeps one failed child from cancelling its siblings in this scope.
            val scope = CoroutineScope(SupervisorJob() + pool)
            val http = HttpClient(CIO) { install(HttpTimeout) }
            val recorder = Recorder(http, api, { XtreamCredentials(stub.base, "u", "p") }, files, MemoryBlobStore(), scope, clock = fast)
            recorder.isPro = { true }
            // One deferred per recording id, completed by the host's finished callback.
            val finished = listOf("rec1", "rec2").associateWith { CompletableDeferred<RecordingEntry>() }
            // Each activeChanged call appends the statuses of the recordings running at that
            // moment.
            val active = mutableListOf<List<RecordingStatus>>()
            recorder.host = object : RecorderHost {
                override fun activeChanged(running: List<RecordingEntry>) { active += running.map { it.status } }
                override fun finished(entry: RecordingEntry) { finished[entry.id]?.complete(entry) }
            }
            recorder.start()
            // rec1 ends the moment it is planned, so only the minimum window is recorded.
            recorder.schedule(plan(fast.now(), "rec1"))
            val done = withTimeout(20.seconds) { finished.getValue("rec1").await() }

            // If the status is wrong, the entry's problem text becomes the failure message.
            assertEquals(RecordingStatus.Done, done.status, done.problem)
            assertEquals(files.size(done.file), done.bytes)
            assertTrue(done.bytes >= 188 * 20 && files.data.getValue(done.file).toByteArray()[0] == 0x47.toByte())
            // At some point exactly one recording was running, reported as Recording.
            assertTrue(listOf(RecordingStatus.Recording) in active)
            // The stream link was built from the credentials u and p and channel id 7.
            assertTrue("/live/u/p/7.ts" in stub.requests)
            // playUrl hands back the address the storage gives for the file.
            assertEquals("file:///rec/${done.file}", recorder.playUrl(done))

            // A game running long: extending the running recording moves its end and keeps it Recording,
            // so a later cancel stops it and keeps the entry with its file.
            recorder.schedule(plan(fast.now(), "rec2", endsIn = 10.minutes))
            val running = withTimeout(20.seconds) {
                // Waits until rec2 is running and has written data, so that extend acts on a live
                // recording.
                recorder.entries.first { l -> l.any { it.id == "rec2" && it.status == RecordingStatus.Recording && it.bytes > 0 } }
            }.single { it.id == "rec2" }
            recorder.extend("rec2")
            val extended = recorder.entries.value.single { it.id == "rec2" }
            // Extending adds 15 minutes, in milliseconds, to the end and leaves the status
            // unchanged.
            assertEquals(RecordingStatus.Recording to running.to + 15.minutes.inWholeMilliseconds, extended.status to extended.to)
            recorder.cancel("rec2")
            val stopped = withTimeout(20.seconds) { finished.getValue("rec2").await() }
            assertEquals("Stopped early.", stopped.problem)
            // The stopped entry stays in the list, exactly as it was reported to the host.
            assertEquals(stopped, recorder.entries.value.single { it.id == "rec2" })
            assertTrue(stopped.bytes > 0 && files.size(stopped.file) == stopped.bytes)

            // The seat was given back: with a one-stream cap another recording still gets one.
            api.reportMaxConnections("pl", 1)
            // With the cap at one, Taken means no recording from this test still holds a seat.
            assertIs<SeatResult.Taken>(api.takeRecordingSeat("pl", "next", null))
            // Cancels the recorder's work before closing the client and the thread pool.
            scope.cancel(); http.close(); pool.close()
        }
    }

    @Test
    fun `the account refuses a non-Pro recording and a full playlist makes it wait`() = runBlocking<Unit> {
        val now = Instant.parse("2026-12-24T20:00:00Z")
        // Each recorder gets a clock that never moves. Unconfined starts its coroutines in the
        // calling thread.
        fun recorder(api: FakeDornetraApi) = Recorder(HttpClient(CIO), api, { XtreamCredentials("http://127.0.0.1:9", "u", "p") },
            MemoryRecordingFiles(), MemoryBlobStore(), CoroutineScope(Dispatchers.Unconfined),
            clock = object : Clock { override fun now() = now }).apply { isPro = { true } }

        // The app thinks it is Pro, but the account says Free: the server's refusal wins.
        val free = recorder(FakeDornetraApi(Plan.Free))
        free.schedule(plan(now, "r1", endsIn = 1.hours))
        // Waits until the single entry has finished.
        val failed = withTimeout(5.seconds) { free.entries.first { it.single().isFinished } }.single()
        // The account's plan decides, even though isPro answers true.
        assertEquals(RecordingStatus.Failed to "Recording games is part of Pro.", failed.status to failed.problem)

        // Pro, but the playlist's only connection is in use: the recording waits and says why.
        val api = FakeDornetraApi(Plan.Pro)
        api.reportMaxConnections("pl", 1)
        // The only seat for playlist pl is already held by another holder.
        api.takeRecordingSeat("pl", "someone else", null)
        val full = recorder(api)
        full.schedule(plan(now, "r2", endsIn = 1.hours))
        // Instead of failing, the recording stays Waiting and explains why.
        val waiting = withTimeout(5.seconds) { full.entries.first { it.single().status == RecordingStatus.Waiting } }.single()
        assertEquals("Your playlist allows 1 stream at once and it's in use. Recording starts when one is free.", waiting.problem)
        // Cancelling a recording that never started drops it.
        full.cancel("r2")
        // The list empties once the unstarted recording is cancelled.
        withTimeout(5.seconds) { full.entries.first { it.isEmpty() } }
    }

    @Test
    fun `cancel, extend, watch, prune and delete change the list a new recorder reloads`() {
        val now = Instant.parse("2026-12-24T20:00:00Z")
        // Builds a stored entry. Only Done entries get an endedAt, which equals their end.
        fun entry(id: String, from: Instant, to: Instant, status: RecordingStatus, bytes: Long = 0, source: RecordingSource = RecordingSource.Live) =
            RecordingEntry(id, "ev-$id", "t", playlistId = "pl", channelId = "7", channelName = "S7", source = source,
                from = from.toEpochMilliseconds(), to = to.toEpochMilliseconds(), gameStart = from.toEpochMilliseconds(),
                status = status, file = "$id.ts", createdAt = 0, bytes = bytes, endedAt = if (status == RecordingStatus.Done) to.toEpochMilliseconds() else null)
        val blob = MemoryBlobStore()
        // Seeds the blob with four entries: one done ten days ago, a catch-up done yesterday, one
        // recording now with a problem text, and one scheduled for tomorrow.
        blob.write(Json.encodeToString(RecorderDocument.serializer(), RecorderDocument(listOf(
            entry("old", now - 11.days, now - 10.days, RecordingStatus.Done, 10),
            entry("done", now - 2.days, now - 1.days, RecordingStatus.Done, 10, RecordingSource.CatchUp),
            entry("running", now - 1.hours, now + 1.hours, RecordingStatus.Recording, 1000).copy(problem = "Reconnecting…"),
            entry("later", now + 1.days, now + 1.days + 2.hours, RecordingStatus.Scheduled),
        ))).encodeToByteArray())
        val files = MemoryRecordingFiles()
        // Every recorder built here shares this blob and these files, so a second one reads what
        // the first saved.
        fun recorder() = Recorder(HttpClient(CIO), FakeDornetraApi(Plan.Pro), { null }, files, blob,
            CoroutineScope(Dispatchers.Unconfined), clock = object : Clock { override fun now() = now }).apply { isPro = { true } }
        val r = recorder()
        fun get(id: String) = r.entries.value.single { it.id == id }

        r.extend("later"); r.extend("done") // only live recordings are extended
        // later's end moves 15 minutes, and extendedMinutes records those 15.
        assertEquals((now + 1.days + 2.hours + 15.minutes).toEpochMilliseconds() to 15, get("later").to to get("later").extendedMinutes)
        // The catch-up entry keeps extendedMinutes at 0.
        assertEquals(0, get("done").extendedMinutes)
        r.cancel("later") // never started: dropped
        r.cancel("running") // started: cut short now and kept
        // running's end becomes the frozen now, and its Reconnecting… text is replaced.
        assertEquals(now.toEpochMilliseconds() to "Stopped early.", get("running").to to get("running").problem)
        r.markWatched("done")
        assertTrue(get("done").watched)
        val saved = Json.decodeFromString(RecorderDocument.serializer(), blob.read()!!.decodeToString())
        assertTrue(saved.recordings.single { it.id == "done" }.watched) // saved, not only in memory
        // With keepDays at 7, old (ended ten days ago) is pruned on the next tick. done (ended one
        // day ago) remains until it is deleted below.
        r.setPrefs { it.copy(keepDays = 7) }
        r.schedule(entry("fresh", now + 2.hours, now + 4.hours, RecordingStatus.Scheduled)) // its tick prunes "old"
        r.delete("done")
        // later was dropped, old pruned and done deleted. running stays, although it was
        // cancelled.
        assertEquals(listOf("fresh", "running"), r.entries.value.map { it.id })
        // File deletions follow the order of the prune and the delete.
        assertEquals(listOf<String?>("old.ts", "done.ts"), files.deleted)

        val reloaded = recorder()
        // A new recorder reads back the same entries and prefs from the blob.
        assertEquals(r.entries.value, reloaded.entries.value)
        assertEquals(7, reloaded.prefs.keepDays)
    }
}
