/*
 * Keeps this device's watch entries in memory, publishes them as a StateFlow and writes them as
 * JSON to a BlobStore after each change. Each mutating call, from record through replace, runs
 * under one Mutex, swaps the whole document in `doc`, then writes through persist or save. Sync
 * calls pending to take an outgoing copy once the document is dirty and the push gap has passed.
 * It calls merge or replace to fold a server copy in. The companion holds the pure rules for
 * finishing, resuming and the resume row.
 */
package app.dornetra.shared.vod

import app.dornetra.shared.storage.BlobStore
import app.dornetra.shared.sync.LibraryDoc
import app.dornetra.shared.sync.SyncedLibrary
import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

/**
 * The device's watch history: cross-playlist, [BlobStore]-persisted and mergeable, so it can travel with Sync.
 *
 * Two doors for a [LibraryDoc]: [merge] (union by the newest `updatedAtMs`, with tombstones so a removal
 * survives a later merge) and [replace] (adopt the server's history wholesale).
 */
class WatchProgress(
    private val blob: BlobStore,
    private val now: () -> Instant = { Clock.System.now() },
) : SyncedLibrary {

    // Declared before `_entries`, so the flow starts from what load returned; load falls back to
    // an empty WatchDocument when the blob is missing or fails to read or decode.
    private var doc: WatchDocument = load()
    private val mutex = Mutex()

    private val _entries = MutableStateFlow(doc.entries)
    val entries: StateFlow<List<WatchEntry>> = _entries.asStateFlow()

    // Reads `doc` without the mutex, by a linear scan on the composite key; null when no entry
    // matches.
    fun entry(playlist: String, kind: VodKind, itemId: String): WatchEntry? {
        val key = WatchEntry.keyOf(playlist, kind, itemId)
        return doc.entries.firstOrNull { it.key == key }
    }

    /**
     * Record a progress tick for [item]. `finished` is decided HERE from the position and the length the
     * caller passes.
     *
     * Finishing with a known [next] promotes it to "up next", unless the user had already started it
     * and not finished it.
     */
    suspend fun record(item: WatchEntry, position: Duration, length: Duration?, next: WatchEntry?) = mutex.withLock {
        // One timestamp for the whole tick; a promoted next entry gets ts + 1 so it sorts ahead of
        // the item just saved.
        val ts = now().toEpochMilliseconds()
        // A 45-minute episode has a zone of min(4 min, 3 min 9 s), so any position from 41:51 on
        // counts as finished.
        val finished = isFinished(position, length)
        // A null length keeps the previously stored lengthMs, and negative positions are clamped
        // to zero.
        val saved = item.copy(
            positionMs = position.inWholeMilliseconds.coerceAtLeast(0),
            lengthMs = length?.inWholeMilliseconds ?: item.lengthMs,
            updatedAtMs = ts,
            finished = finished,
            // Reaching the end of an episode never makes THAT episode "up next" — the beat is over.
            upNext = false,
        )
        // Drops the old copy of this item so the saved one replaces it instead of duplicating it.
        var kept = doc.entries.filterNot { it.key == saved.key }
        // A show has exactly one "up next" per playlist: drop the stale marker before issuing a fresh one below.
        if (saved.showId != null) {
            kept = kept.filterNot { it.upNext && it.showId == saved.showId && it.playlist == saved.playlist }
        }
        kept = listOf(saved) + kept

        // The key check stops an item from promoting itself, which would overwrite the finished
        // entry just saved with an up-next one.
        if (finished && next != null && next.key != saved.key) {
            val existing = kept.firstOrNull { it.key == next.key }
            // Promotion is skipped only when next already exists unfinished and not up next, so an
            // episode in progress keeps its position.
            if (existing == null || existing.finished || existing.upNext) {
                // A later tick, so it sorts first by recency too.
                kept = listOf(next.copy(positionMs = 0, updatedAtMs = ts + 1, finished = false, upNext = true)) +
                    kept.filterNot { it.key == next.key }
            }
        }
        // No server copy is passed, so the document always comes out dirty.
        persist(kept)
    }

    /** Marks [item] watched or unwatched: a verdict, not a position. Unwatching removes the entry and leaves a tombstone. */
    suspend fun setWatched(item: WatchEntry, watched: Boolean) = mutex.withLock {
        val ts = now().toEpochMilliseconds()
        val kept = doc.entries.filterNot { it.key == item.key }
        // Watching sets the position to lengthMs, falling back to the current position when the
        // length is unknown.
        val newEntries = if (watched) listOf(item.copy(finished = true, upNext = false, updatedAtMs = ts, positionMs = item.lengthMs ?: item.positionMs)) + kept else kept
        // Unwatching adds a tombstone at ts; merge then drops any incoming copy of this entry not
        // updated after ts.
        persist(newEntries, removed = if (watched) doc.removed else doc.removed + (item.key to ts))
        // Clear the push cooldown so the verdict is offered at the next sync.
        save(doc.copy(offeredAt = 0))
    }

    /** Forget everything. */
    suspend fun reset(): Result<Unit> = mutex.withLock {
        // Tombstones and remoteUpdatedAt go too; a failing delete comes back as a failed Result
        // instead of being thrown.
        doc = WatchDocument()
        _entries.value = emptyList()
        runCatching { blob.delete() }
    }

    // ── Sync: how this library travels. ──

    override val key = "progress"

    // The caller's `now` shadows the constructor clock. With offeredAt 1,000,000 and now
    // 1,200,000, the 200,000 ms gap is under 300,000, so it returns null.
    override suspend fun pending(now: Long): LibraryDoc? = mutex.withLock {
        // Offer only when something changed and the cooldown since the last offer has passed.
        if (!doc.dirty || now - doc.offeredAt < PUSH_GAP.inWholeMilliseconds) return@withLock null
        val shared = doc.shared()
        // The remote doc's timestamp must be strictly newer than what it replaces.
        val newestItem = shared.entries.maxOfOrNull { it.updatedAtMs } ?: 0L
        val newestTombstone = shared.removed.values.maxOrNull() ?: 0L
        // Newest item 5,000, newest tombstone 7,000 and remoteUpdatedAt 9,000 give 9,001.
        val remoteAt = maxOf(newestItem, newestTombstone, doc.remoteUpdatedAt + 1)
        // Dirty stays set, so an offer that never lands is made again after another PUSH_GAP
        // unless a merge or replace clears it.
        // The cooldown starts from the real clock: a caller's `now` may be Long.MAX_VALUE ("all that
        // remain"), which as a stamp would block every later offer.
        save(doc.copy(offeredAt = minOf(now, this.now().toEpochMilliseconds()))) // starts the cooldown
        LibraryDoc(key, json.encodeToJsonElement(SharedProgress.serializer(), shared).jsonObject, remoteAt)
    }

    override suspend fun merge(remote: LibraryDoc): Unit = mutex.withLock {
        // Undecodable remote data counts as empty: local entries stay, yet remote.updatedAt is
        // still taken into remoteUpdatedAt.
        val theirs = try {
            json.decodeFromJsonElement(SharedProgress.serializer(), remote.data)
        } catch (e: Exception) {
            SharedProgress()
        }
        val removed = HashMap(doc.removed)
        // Tombstones are unioned, keeping the later time for each key.
        theirs.removed.forEach { (key, at) -> if (at > (removed[key] ?: 0L)) removed[key] = at }
        // Newest `updatedAtMs` wins per entry.
        val byKey = LinkedHashMap<String, WatchEntry>()
        // Local entries come first, so on equal updatedAtMs the local copy wins.
        for (e in doc.entries + theirs.entries) {
            val ours = byKey[e.key]
            if (ours == null || e.updatedAtMs > ours.updatedAtMs) byKey[e.key] = e
        }
        // A tombstone only removes entries that were not updated after it was set.
        val kept = byKey.values.filter { e -> (removed[e.key] ?: -1L) < e.updatedAtMs }
        // Passing theirs clears dirty when the merged payload equals what the server sent, so an
        // unchanged merge is not pushed back.
        persist(kept, removed, remoteUpdatedAt = maxOf(doc.remoteUpdatedAt, remote.updatedAt), theirs = theirs)
    }

    /** Adopts the server history wholesale, dropping local state. */
    suspend fun replace(remote: LibraryDoc?) = mutex.withLock {
        // A null remote or a decode failure gives an empty history, with remoteUpdatedAt 0 when
        // remote is null.
        val theirs = remote?.let { runCatching { json.decodeFromJsonElement(SharedProgress.serializer(), it.data) }.getOrNull() } ?: SharedProgress()
        // The document becomes the server's copy and is not dirty, so nothing is re-offered.
        doc = WatchDocument(theirs.entries, theirs.removed, dirty = false, remoteUpdatedAt = remote?.updatedAt ?: 0)
        _entries.value = doc.entries
        // Uses save, so unlike persist the server history is not trimmed to 600 entries or 200
        // tombstones.
        save(doc)
    }

    private fun load(): WatchDocument = try {
        blob.read()?.let { json.decodeFromString(WatchDocument.serializer(), it.decodeToString()) } ?: WatchDocument()
    } catch (e: Exception) {
        WatchDocument()
    }

    /**
     * Stores [entries] and [removed] (bounded, newest first), recomputes `dirty` and always writes the blob.
     */
    private fun persist(entries: List<WatchEntry>, removed: Map<String, Long> = doc.removed, remoteUpdatedAt: Long = doc.remoteUpdatedAt, theirs: SharedProgress? = null) {
        // Bounded: a long-lived device must not grow its blob or its outgoing doc without end. Newest wins.
        val kept = entries.sortedByDescending { it.updatedAtMs }.take(600)
        // Only the 200 newest tombstones are kept; once one falls off, a later merge can bring
        // back an entry it had hidden.
        val tombstones = removed.entries.sortedByDescending { it.value }.take(200).associate { it.key to it.value }
        // Dirty unless the shared payload equals what the server just sent.
        var next = doc.copy(entries = kept, removed = tombstones, remoteUpdatedAt = remoteUpdatedAt)
        // Compares doc.shared(), the same projection pending sends, against the server copy.
        next = next.copy(dirty = theirs == null || next.shared() != theirs)
        doc = next
        _entries.value = kept
        // Write failures are swallowed; memory and the flow are already updated, so they run ahead
        // of the blob until a later write succeeds.
        try {
            blob.write(json.encodeToString(WatchDocument.serializer(), next).encodeToByteArray())
        } catch (e: Exception) {
        }
    }

    // Writes the document as given: no trimming, no re-sort, no dirty recompute and no flow
    // update.
    private fun save(next: WatchDocument) {
        doc = next
        try {
            blob.write(json.encodeToString(WatchDocument.serializer(), next).encodeToByteArray())
        } catch (e: Exception) {
        }
    }

    companion object {
        // Minimum wall time between two pushes of this library.
        private val PUSH_GAP = 5.minutes

        /**
         * Unknown keys are ignored so blobs and server docs carrying extra fields still decode;
         * default-valued fields are left out of the output.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            encodeDefaults = false
        }

        // ── the rules, as pure functions of their inputs ──

        /**
         * Must have watched this long for a position to be a RESUME point rather than an accident
         * (a channel-flick is not a pause).
         */
        val MIN_RESUME = 1.minutes

        /** A runtime counts as consumed within this many minutes of its end (credits). */
        val END_ZONE = 4.minutes

        /**
         * The respect on re-entering: step back a few seconds so the first frame isn't cut mid-word.
         */
        val REWIND_ON_RESUME = 5.seconds

        /**
         * Finished is DECIDED here, from the known runtime: within [END_ZONE] or 7% of the runtime of the end,
         * whichever is smaller — proportional, because a fixed four minutes against a three-minute episode
         * would finish shows whose ending you hadn't reached.
         */
        fun isFinished(position: Duration, length: Duration?): Boolean {
            if (length == null || length <= Duration.ZERO) return false // an unknown length is never "finished"
            // A 3-minute episode gets a zone of 12.6 s instead of 4 minutes, so it finishes from
            // 2:47.4 on.
            val zone = minOf(END_ZONE, length * 0.07)
            return position >= length - zone
        }

        /**
         * The resume position, or null to start from the top.
         *
         * - finished → null
         * - under the minimum, or inside the end zone → null
         * - else → [position] less the rewind, floored at zero
         */
        fun resumePoint(position: Duration, length: Duration?, finished: Boolean): Duration? {
            // 30 seconds in gives null; 10 minutes into a 45-minute episode gives 9:55.
            if (finished || position < MIN_RESUME) return null
            if (length != null && isFinished(position, length)) return null
            return (position - REWIND_ON_RESUME).coerceAtLeast(Duration.ZERO)
        }

        /**
         * The resume row: one item per show (its most recently updated one), only entries that are up next
         * or have a resume point, capped at [limit]. Filters by [playlist]. Newest first.
         */
        fun continueWatching(entries: List<WatchEntry>, playlist: String, limit: Int = 20): List<WatchEntry> {
            // listedShows::add returns false for a show already seen, so only each show's newest
            // entry passes; entries with no showId always pass. The dedupe runs before the up-next
            // check, so a show whose newest entry is neither up next nor resumable is left out
            // even if an older one qualifies.
            val listedShows = HashSet<Long>()
            return entries.asSequence()
                .filter { it.playlist == playlist }
                .sortedByDescending { it.updatedAtMs }
                .filter { it.showId?.let(listedShows::add) ?: true }
                .filter { it.upNext || it.resumeAt != null }
                .take(limit)
                .toList()
        }
    }
}
