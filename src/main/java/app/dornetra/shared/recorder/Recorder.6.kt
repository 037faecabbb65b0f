/*
 * Keeps a recordings document in a state flow. The document is loaded from a blob store when the
 * recorder is built, and save writes the whole document back as JSON. tellHost compares the active
 * entries and the earliest upcoming start with the values it last reported, so calls with no
 * change send nothing to the host. The remaining helpers build changed copies of an entry or list
 * rather than editing them in place.
 */
package app.dornetra.shared.recorder

import app.dornetra.shared.api.RenewResult
import app.dornetra.shared.storage.BlobStore
import io.ktor.client.plugins.HttpTimeoutConfig
import kotlin.random.Random
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.serialization.json.Json

// Keeps the stored recordings document and tells the host about active and
// upcoming recordings.
class Recorder(
    private val index: BlobStore,
    private val clock: Clock,
) {
    /**
     * Unknown keys let a stored document with fields this model lacks still load, and fields left
     * at their defaults are left out of the saved JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

    /**
     * load runs during construction, so the document is in place before any host is assigned.
     */
    private val doc = MutableStateFlow(load())

    /**
     * Must be assigned before tellHost runs; reading a lateinit property earlier throws.
     */
    private lateinit var host: RecorderHost

    /**
     * Starts null, so the first tellHost call reports the active list even when it is empty.
     */
    private var lastActive: List<String>? = null

    /**
     * Starts null, so when nothing is upcoming the first tellHost call sends no upcoming start.
     */
    private var lastNext: Long? = null

    // Tells the host only when the set of active recordings (by id and status) or
    // the earliest upcoming start has changed since the last call.
    internal fun tellHost() {
        val list = doc.value.recordings
        val active = list.filter { it.isActive }
        // Each key joins id and status, so a status change on the same entry, or a change in list
        // order, counts as a change.
        val ids = active.map { it.id + it.status }
        if (ids != lastActive) {
            lastActive = ids
            host.activeChanged(active)
        }
        // from is compared as epoch milliseconds, which is how it is converted to an Instant
        // below.
        val next = list.filter { it.isUpcoming }.minOfOrNull { it.from }
        if (next != lastNext) {
            lastNext = next
            host.nextStartChanged(next?.let { Instant.fromEpochMilliseconds(it) })
        }
    }

    // A missing or unreadable index starts an empty document.
    private fun load(): RecorderDocument = try {
        // A null read falls back to an empty document, and a decode error is caught below.
        index.read()?.let {
            json.decodeFromString(RecorderDocument.serializer(), it.decodeToString())
        } ?: RecorderDocument()
    } catch (e: Exception) {
        RecorderDocument()
    }

    // Write failures are ignored.
    internal fun save() {
        try {
            index.write(json.encodeToString(RecorderDocument.serializer(), doc.value).encodeToByteArray())
        } catch (e: Exception) {
        }
    }

    private fun startLoopList(
        current: List<RecordingEntry>,
        now: Long,
    ) = current.map {
        when {
            // An entry that is active and past its deadline takes this branch first; it keeps any
            // existing endedAt and otherwise gets now.
            it.isActive && it.deadline() <= now ->
                finishedState(it, it.copy(endedAt = it.endedAt ?: now))
            // An entry still marked Recording but within its deadline goes back to Waiting with
            // its problem cleared.
            it.status == RecordingStatus.Recording ->
                it.copy(status = RecordingStatus.Waiting, problem = null)
            else -> it
        }
    }

    private fun tickEntry(it: RecordingEntry) =
        it.copy(
            status = if (it.bytes > 0) RecordingStatus.Partial else RecordingStatus.Failed,
            problem = it.problem ?: "The app wasn't running at the time.",
        )

    private fun prependEntry(entry: RecordingEntry, entries: List<RecordingEntry>): List<RecordingEntry> =
        listOf(entry) + entries

    private fun stopNowEntry(it: RecordingEntry): RecordingEntry =
        it.copy(
            to = minOf(it.to, clock.now().toEpochMilliseconds()),
            problem = it.problem?.takeIf { m -> m != "Reconnecting…" } ?: "Stopped early.",
        )

    private fun extendEntry(extra: Duration, it: RecordingEntry): RecordingEntry =
        it.copy(
            to = it.to + extra.inWholeMilliseconds,
            extendedMinutes = it.extendedMinutes + extra.inWholeMinutes.toInt(),
        )

    private fun withoutEntry(entry: RecordingEntry, entries: List<RecordingEntry>): List<RecordingEntry> =
        entries.filterNot { it.id == entry.id }

    private fun markWatchedEntry(it: RecordingEntry) = it.copy(watched = true)

    private fun runNoSpaceEntry(it: RecordingEntry) =
        it.copy(problem = "Recording stopped: this device ran out of space.")

    // A gap is counted for a reconnect after the first open, or when the first open
    // appends to an earlier file.
    private fun runStartedEntry(now: Instant, firstOpen: Boolean, attempt: Int, append: Boolean, it: RecordingEntry): RecordingEntry {
        // The first start time is kept across reconnects.
        val start = it.startedAt ?: now.toEpochMilliseconds()
        // Example: a first open without append adds no gap, and neither does a later open at
        // attempt 0.
        val gaps = if ((!firstOpen && attempt > 0) || (firstOpen && append)) it.gaps + 1 else it.gaps
        return it.copy(status = RecordingStatus.Recording, startedAt = start, gaps = gaps, problem = null)
    }

    private fun runReconnectingEntry(it: RecordingEntry) =
        it.copy(problem = "Reconnecting…")

    private fun runRestartEntry(it: RecordingEntry) =
        it.copy(size = 0L, bytes = 0L)

    private fun runLoginRefusedEntry(it: RecordingEntry) =
        it.copy(problem = "The provider refused the playlist's login.")

    private fun runDroppedEntry(it: RecordingEntry) =
        it.copy(problem = "The provider kept dropping the connection.")

    private fun runRetryingEntry(it: RecordingEntry) =
        it.copy(problem = "Reconnecting…")

    private fun runErrorEntry(e: Exception, it: RecordingEntry) =
        it.copy(problem = "Recording stopped because of an error (${e::class.simpleName}).")

    private fun takeSeatEntry(label: String, it: RecordingEntry): RecordingEntry {
        return it.copy(status = RecordingStatus.Waiting, problem = label)
    }

    private fun keepSeatEntry(result: RenewResult, it: RecordingEntry): RecordingEntry {
        // The cast throws if the result is anything other than Bumped, so only Bumped results may
        // be passed.
        val who = (result as RenewResult.Bumped).by
        return it.copy(
            to = minOf(it.to, clock.now().toEpochMilliseconds()),
            problem = "$who stopped this recording to free a connection.",
        )
    }

    // No overall limit on the request, since streams run for hours; a stalled
    // socket still times out after 20 seconds.
    private fun timeoutConfig(t: HttpTimeoutConfig) {
        t.requestTimeoutMillis = Long.MAX_VALUE
        t.socketTimeoutMillis = 20_000L
    }

    private fun receiveSizeEntry(size: Long, it: RecordingEntry) =
        it.copy(size = size)

    private fun failEntry(why: String, it: RecordingEntry) =
        it.copy(
            status = RecordingStatus.Failed,
            endedAt = clock.now().toEpochMilliseconds(),
            problem = why,
        )

    companion object {
        val TICK: Duration = 1.seconds

        // 16 random lowercase hex digits.
        fun randomId(): String =
            (1..16).map { "0123456789abcdef"[Random.nextInt(16)] }.joinToString("")
    }
}
