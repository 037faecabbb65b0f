/*
 * Keeps saved Xtream and M3U playlists as one JSON document, sealed by a SecretBox and written to
 * a BlobStore, with an in-memory copy reused after the first good read. Every public method takes the
 * same mutex, reads the document through that copy, builds a changed copy and persists it whole,
 * so edits never interleave. Local edits mark rows unsynced. pending hands those rows to a sync
 * pass, markPushed records the server's answer, and merge folds in pulled rows and the next
 * cursor. Removal leaves a tombstone row so the deletion itself can be pushed.
 */
package app.dornetra.shared.storage

import app.dornetra.shared.epg.GuideShift
import app.dornetra.shared.xtream.XtreamCredentials
import kotlin.time.Clock
import kotlin.uuid.Uuid
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Saved playlists, newest last. One document sealed by [SecretBox] and kept in
 * [BlobStore] holds the id, name, server, username, and password together.
 * Behaves like a map: saving an id already on file replaces that entry (name
 * and creation time kept unless a new name is given).
 */
class PlaylistStore(
    private val blob: BlobStore,
    private val box: SecretBox,
    private val clock: Clock = Clock.System,
    private val newId: () -> String = { Uuid.random().toString() },
) {
    // Guards cache and every read-modify-write of the document. withLock is not reentrant, so the
    // private helpers called inside it never lock again.
    private val mutex = Mutex()
    // Null until a doc() call reads the stored document. After that it mirrors what persist last
    // wrote, so a readable blob is read and opened at most once per instance.
    private var cache: PlaylistDocument? = null

    /**
     * Set when the stored document could not be opened or decoded and an empty one was used instead.
     * That empty stand-in is not cached, so the next call reads the blob again rather than saving
     * over it.
     */
    private var lostOnLoad = false

    /** Live playlists only (tombstones hide), oldest first, locked included. */
    suspend fun playlists(): List<StoredPlaylist> = mutex.withLock {
        // Sorting by createdAt rather than list order keeps a replaced entry in its original
        // place, even though put appends the rewritten row at the end.
        doc().playlists.filter { !it.isDeleted }.sortedBy { it.createdAt }
    }

    /**
     * Saves the credentials as a playlist and returns it. Passing [replacing]
     * (the id of a live entry) updates that entry in place; otherwise a fresh
     * id is minted. The entry takes [name], else the existing name, else
     * "My playlist". The locked state of a replaced entry is kept.
     *
     * [epgUrl]: the keep sentinel below carries the existing setting over;
     * null or blank clears it; anything else replaces it.
     */
    suspend fun save(
        credentials: XtreamCredentials,
        name: String?,
        replacing: String?,
        epgUrl: String?,
    ): StoredPlaylist = put(
        PlaylistKind.Xtream,
        credentials.server,
        credentials.username,
        credentials.password,
        name,
        replacing,
        epgUrl,
    )

    /** Saves an M3U playlist by URL; same add-or-replace-by-id semantics. */
    suspend fun saveM3u(
        url: String,
        name: String?,
        replacing: String?,
        epgUrl: String?,
    ): StoredPlaylist = put(
        PlaylistKind.M3u,
        url.trim(),
        "",
        "",
        name,
        replacing,
        epgUrl,
    )

    /** Renames in place. */
    suspend fun rename(id: String, name: String): StoredPlaylist? = change(id) {
        it.copy(name = name)
    }

    /** Sets or (null/blank) clears the stream User-Agent override. */
    suspend fun setUserAgent(id: String, userAgent: String?): StoredPlaylist? = change(id) {
        it.copy(userAgent = userAgent?.trim()?.takeIf(String::isNotEmpty))
    }

    /** Sets the guide offset in whole minutes (clamped by [GuideShift]); a no-op equal value writes nothing. */
    suspend fun setGuideOffset(id: String, minutes: Int): StoredPlaylist? = change(id) {
        it.copy(guideOffsetMinutes = GuideShift.clamp(minutes))
    }

    /** Applies [edit] to a live entry, stamps the next update time, marks it
    unsynced. An identity edit writes nothing. */
    private suspend fun change(id: String, edit: (StoredPlaylist) -> StoredPlaylist): StoredPlaylist? =
        mutex.withLock {
            val current = doc()
            // Tombstoned rows are skipped, so editing a removed playlist returns null and writes
            // nothing.
            val existing = current.playlists.firstOrNull { it.id == id && !it.isDeleted }
                ?: return@withLock null
            val edited = edit(existing)
            // Because equality is checked before the time is stamped, a call that changes nothing
            // (such as renaming to the same name) leaves updatedAt, synced and the blob untouched.
            if (edited == existing) return@withLock existing
            // The stamp is forced strictly past the previous one even when the clock lags. With
            // updatedAt 1000 and a clock reading 990, the row gets 1001, so merge's strictly-newer
            // test and markPushed's mid-flight check both still see the edit.
            val now = maxOf(clock.now().toEpochMilliseconds(), existing.updatedAt + 1)
            val record = edited.copy(updatedAt = now, synced = false)
            persist(current.copy(playlists = current.playlists.map { if (it.id == id) record else it }))
            record
        }

    // Shared body of save and saveM3u. M3U rows pass the trimmed URL as server and leave username
    // and password empty.
    private suspend fun put(
        kind: PlaylistKind,
        server: String,
        username: String,
        password: String,
        name: String?,
        replacing: String?,
        epgUrl: String?,
    ): StoredPlaylist = mutex.withLock {
        val now = clock.now().toEpochMilliseconds()
        val current = doc()
        // Only a live (not tombstoned) entry accepts a replacement; otherwise mint a fresh one.
        val existing = replacing?.let { id -> current.playlists.firstOrNull { it.id == id && !it.isDeleted } }
        // A replacing id that is unknown or tombstoned falls through to a fresh id, so the call
        // adds a row instead of failing.
        val id = existing?.id ?: newId()
        val resolvedName = name ?: existing?.name ?: "My playlist"
        val createdAt = existing?.createdAt ?: now
        val locked = existing?.locked ?: false
        // The sentinel is compared before any trimming, so only that exact value keeps the old
        // URL. With no existing entry it yields null.
        val resolvedEpg =
            if (epgUrl == KEEP_EPG) existing?.epgUrl else epgUrl?.trim()?.takeIf(String::isNotEmpty)
        // The User-Agent override and the guide offset are not set by save callers. They are
        // carried over from the replaced entry, or start as null and 0.
        val record = StoredPlaylist(
            id,
            resolvedName,
            server,
            username,
            password,
            createdAt,
            now,
            locked = locked,
            kind = kind,
            epgUrl = resolvedEpg,
            userAgent = existing?.userAgent,
            guideOffsetMinutes = existing?.guideOffsetMinutes ?: 0,
        )
        // Dropping any row with the same id before appending keeps ids unique and places the
        // rewritten row last.
        persist(current.copy(playlists = current.playlists.filter { it.id != record.id } + record))
        record
    }

    /**
     * Clears the credentials and EPG URL and marks the row an unsynced
     * tombstone; the row stays in the document. A no-op if no live entry matches.
     */
    suspend fun remove(id: String) {
        mutex.withLock {
            val now = clock.now().toEpochMilliseconds()
            val current = doc()
            // A live match is required, so removing twice does not move deletedAt forward or mark
            // the row unsynced again.
            if (current.playlists.none { it.id == id && !it.isDeleted }) return@withLock
            persist(
                current.copy(
                    playlists = current.playlists.map {
                        if (it.id == id) {
                            // Credentials and the EPG URL are blanked, while id, name, createdAt
                            // and the other fields remain for the sync pass to push.
                            it.copy(
                                server = "", username = "", password = "",
                                updatedAt = now, deletedAt = now, synced = false,
                                epgUrl = null,
                            )
                        } else it
                    },
                ),
            )
        }
    }

    /** Rows changed locally since the last push — the outbox. */
    suspend fun pending(): List<StoredPlaylist> = mutex.withLock { doc().playlists.filter { !it.synced } }

    /**
     * Records what the server did with the rows we sent: rows it kept get the
     * synced flag, rows it rejected are marked locked, and anything edited
     * mid-flight stays as it is.
     */
    suspend fun markPushed(
        sent: List<StoredPlaylist>,
        stored: List<StoredPlaylist>,
        rejected: Set<String>,
    ) {
        mutex.withLock {
            // A row counts as answered only while its updatedAt still equals the value sent. A row
            // edited after the push, or never sent, gets a different or missing value and is left
            // unsynced for the next round.
            val sentAt = sent.associate { it.id to it.updatedAt }
            val storedById = stored.associateBy { it.id }
            val current = doc()
            val updated = current.playlists.map { local ->
                val unchanged = sentAt[local.id] == local.updatedAt
                val server = storedById[local.id]
                when {
                    !unchanged -> local
                    // A rejected row keeps synced false, so it stays in pending.
                    local.id in rejected -> local.copy(locked = true)
                    // Server's copy is as new or newer: adopt it, as a pull would.
                    server != null && server.updatedAt >= local.updatedAt -> server.copy(synced = true)
                    server != null -> local.copy(locked = server.locked, synced = true)
                    else -> local
                }
            }
            persist(current.copy(playlists = updated))
        }
    }

    /**
     * Folds a pull into the document: strictly newer server rows win and are
     * marked synced, other local rows survive, and the cursor moves to
     * [cursor] when one is given.
     */
    suspend fun merge(remote: List<StoredPlaylist>, cursor: String?) {
        mutex.withLock {
            // Rows are keyed by id, so remote rows with unknown ids are added. The resulting order
            // is existing rows first, then new ones.
            val byId = doc().playlists.associateBy { it.id }.toMutableMap()
            for (r in remote) {
                val local = byId[r.id]
                // Ties keep the local row. Local 500 against remote 500 leaves the local row
                // untouched, including its synced flag, so an unpushed edit with an equal stamp is
                // not overwritten.
                if (local == null || r.updatedAt > local.updatedAt) {
                    byId[r.id] = r.copy(synced = true)
                }
            }
            val current = doc()
            // A null cursor keeps the stored one, so a pull that returns no cursor does not reset
            // sync progress.
            persist(current.copy(playlists = byId.values.toList(), syncCursor = cursor ?: current.syncCursor))
        }
    }

    // Null until a merge has stored a cursor, and again after clear.
    suspend fun syncCursor(): String? = mutex.withLock { doc().syncCursor }

    /** Removes the stored document entirely; subsequent reads return empty. */
    suspend fun clear() {
        mutex.withLock {
            // Setting cache to an empty document rather than null stops the next read from
            // reloading the deleted blob. The sync cursor is dropped too.
            blob.delete()
            cache = PlaylistDocument()
        }
    }

    // Callers must already hold the mutex, since the cache is read and set without locking here.
    private fun doc(): PlaylistDocument = cache ?: load().also { if (!lostOnLoad) cache = it }

    private fun load(): PlaylistDocument {
        lostOnLoad = false
        // A missing blob is a normal empty start and does not set lostOnLoad.
        val bytes = blob.read() ?: return PlaylistDocument()
        return try {
            // A failure either to open the sealed bytes or to decode the JSON ends in the catch
            // below.
            json.decodeFromString(PlaylistDocument.serializer(), box.open(bytes).decodeToString())
        } catch (e: Exception) {
            // Unreadable document: answer empty for now and remember the loss.
            lostOnLoad = true
            PlaylistDocument()
        }
    }

    private fun persist(doc: PlaylistDocument) {
        // The blob is written before cache is updated. If sealing or writing throws, the cache
        // keeps the previous document and the caller's change is not applied.
        blob.write(box.seal(json.encodeToString(PlaylistDocument.serializer(), doc).encodeToByteArray()))
        cache = doc
    }

    companion object {
        private val json = Json {
            // Unknown keys in stored JSON are skipped. Otherwise they would fail decoding and load
            // would fall back to an empty document.
            ignoreUnknownKeys = true
            // Fields equal to their defaults are written out as well, not left implicit in the
            // stored JSON.
            encodeDefaults = true
        }

        /** The epgUrl argument passed to carry the existing setting over unchanged. */
        private const val KEEP_EPG = "\u0000keep"
    }
}
