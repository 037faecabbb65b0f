/*
 * Tests WatchProgress storage and sync. Progress recorded through a file-backed instance is read
 * by a new instance on the same file. A sync sequence with a settable clock checks that, after a
 * round offered with Long.MAX_VALUE, pending still offers the dirty document once the push gap has
 * passed.
 */
package app.dornetra.shared.vod

import app.dornetra.shared.storage.AtomicFileBlobStore
import app.dornetra.shared.storage.MemoryBlobStore
import app.dornetra.shared.sync.LibraryDoc
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class WatchProgressTest {
    /**
     * A movie entry in playlist "p". The title defaults to the id.
     */
    private fun movie(id: String, title: String = id) = WatchEntry("p", VodKind.Movie, id, "mp4", title)

    @Test
    fun `progress is saved to its file and read back by a new instance`() = runBlocking<Unit> {
        val file = Files.createTempDirectory("watch").resolve("watch-progress.json").toFile()
        // This clock always reads 1 000 000 ms, so the stored updatedAtMs is known.
        val first = WatchProgress(AtomicFileBlobStore(file)) { Instant.fromEpochMilliseconds(1_000_000) }
        first.record(movie("42", "Heat"), 10.minutes, 100.minutes, next = null)

        // This instance gets no clock, and the test reads only stored values from it.
        val reopened = WatchProgress(AtomicFileBlobStore(file))
        val entry = assertNotNull(reopened.entry("p", VodKind.Movie, "42"))
        assertEquals(10.minutes, entry.position)
        // The resume point is set 5 seconds before the saved position.
        assertEquals(10.minutes - 5.seconds, entry.resumeAt)
        assertEquals(1_000_000, entry.updatedAtMs)
        // continueWatching keeps only entries of the given playlist id: the recorded movie for
        // "p", and nothing for "other".
        assertEquals(listOf(entry), WatchProgress.continueWatching(reopened.entries.value, "p"))
        assertEquals(emptyList(), WatchProgress.continueWatching(reopened.entries.value, "other"))
    }

    @Test
    fun `a second sync round offered with Long MAX_VALUE does not block later offers`() = runBlocking<Unit> {
        // The progress clock reads this variable, so the test can move time forward.
        var clock = 10_000_000L
        val progress = WatchProgress(MemoryBlobStore()) { Instant.fromEpochMilliseconds(clock) }
        progress.record(movie("1"), 20.minutes, 90.minutes, next = null)

        // As AccountSync.pushLibrary does: round one at now, merge the server's answer (another
        // device wrote, so it differs), then round two with Long.MAX_VALUE for all that remain.
        assertNotNull(progress.pending(clock))
        // An entry from another device, stamped 1 ms before now, so the merged document differs
        // from the one offered.
        val otherDevice = SharedProgress(listOf(movie("2").copy(positionMs = 300_000, updatedAtMs = clock - 1)))
        // The document is wrapped under key "progress" as a JSON object, just as a server answer
        // would arrive.
        progress.merge(LibraryDoc("progress", Json.encodeToJsonElement(SharedProgress.serializer(), otherDevice).jsonObject, clock))
        assertEquals(setOf("1", "2"), progress.entries.value.map { it.itemId }.toSet())
        assertNotNull(progress.pending(Long.MAX_VALUE))

        clock += 1.minutes.inWholeMilliseconds
        // One minute after the first offer, the document is held back.
        assertNull(progress.pending(clock)) // still inside the push gap
        clock += 5.minutes.inWholeMilliseconds
        // Six minutes on, the document is offered again. The Long.MAX_VALUE round did not move the
        // gap out of reach of any later clock reading.
        val again = assertNotNull(progress.pending(clock)) // dirty and past the gap: offered again
        assertEquals("progress", again.key)
    }
}
