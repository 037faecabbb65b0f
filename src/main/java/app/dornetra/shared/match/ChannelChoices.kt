/*
 * Keeps the user's channel preferences as one document per install, split into per-playlist
 * entries, and mirrors the selected playlist's view into state flows. Every mutation takes the
 * mutex and ends in persist, which swaps the in-memory document, republishes the flows and then
 * writes JSON to the blob store. Playlist edits go through edit, which stamps updatedAt and marks
 * the document dirty. Until use is called, playlistId is null and every getter reads the entry
 * stored under the "" key. pending exports the shared part of the document while it is dirty, and
 * merge folds a remote copy back in, with the newer copy of each playlist winning.
 */
package app.dornetra.shared.match

import app.dornetra.shared.model.SportsEvent
import app.dornetra.shared.playlist.M3uSource
import app.dornetra.shared.storage.BlobStore
import app.dornetra.shared.sync.LibraryDoc
import app.dornetra.shared.sync.SyncedLibrary
import kotlin.math.max
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * The user's own channel opinions: one favourite per event, a set of starred
 * channels, recent history, group prefs and display naming. A fresh install
 * has nothing at all.
 */
class ChannelChoices(
    private val blob: BlobStore,
    private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) : SyncedLibrary {

    // Serialises every writer. Readers such as choiceFor, inUse and checkLockCode read doc without
    // taking the lock.
    private val mutex = Mutex()
    // load runs during construction, before the flows are filled. A missing blob gives an empty
    // document.
    private var doc: ChannelChoicesDocument = load()

    /** Which playlist's world the getters below reflect. Not synced; tracks the user's selection. */
    private var playlistId: String? = null
    // Folds legacy choices in only once, because legacy is reset to empty afterwards. A null id,
    // or a document with no legacy choices, just republishes the flows for the new selection.
    suspend fun use(id: String?) = mutex.withLock {
        this.playlistId = id
        if (id != null && doc.legacy.isNotEmpty) {
            // Fold the pre-playlist choices into this playlist; its own entries win.
            val old = doc.legacy
            // Map plus lets the right-hand side win, so on a shared key the playlist's own entry
            // overrides the legacy one. For favourites, legacy [a,b] plus own [b,c] gives [a,b,c],
            // because distinct keeps the first occurrence.
            val mine = doc.playlists[id] ?: PlaylistChoices()
            val moved = mine.copy(
                events = old.events + mine.events,
                teams = old.teams + mine.teams,
                leagues = old.leagues + mine.leagues,
                favourites = (old.favourites + mine.favourites).distinct(),
                updatedAt = max(mine.updatedAt, 1L),
            )
            // Merges recent history as the playlist's own entries first, then the legacy ones,
            // deduplicated and capped at 20. dirty is set so that pending exports the result.
            persist(
                doc.copy(
                    playlists = doc.playlists + (id to moved),
                    recent = doc.recent + (id to (doc.recent[id].orEmpty() + old.recent).distinct().take(20)),
                    legacy = LegacyChoices(),
                    dirty = true,
                )
            )
        } else {
            // Republishes so that the flows switch to the newly selected playlist's view.
            publish()
        }
    }

    // Resolves the same key as publish, so choiceFor and the flows agree on which playlist they
    // read.
    private val current: PlaylistChoices get() = doc.playlists[playlistId ?: ""] ?: PlaylistChoices()

    // Holds the same favourites as a set for membership checks; favouriteOrder below keeps their
    // order.
    private val _favourites = MutableStateFlow<Set<String>>(emptySet())
    val favourites: StateFlow<Set<String>> = _favourites.asStateFlow()
    private val _favouriteOrder = MutableStateFlow<List<String>>(emptyList())
    /** Favourites in the order the user arranged them. */
    val favouriteOrder: StateFlow<List<String>> = _favouriteOrder.asStateFlow()
    private val _recent = MutableStateFlow<List<String>>(emptyList())
    val recent: StateFlow<List<String>> = _recent.asStateFlow()
    // Covers every playlist, not only the selected one. Playlists whose prefs equal the default
    // GroupPrefs are left out; custom and naming are filtered the same way.
    private val _groups = MutableStateFlow<Map<String, GroupPrefs>>(emptyMap())
    /** Group ordering and hide/lock prefs per playlist. */
    val groups: StateFlow<Map<String, GroupPrefs>> = _groups.asStateFlow()
    private val _custom = MutableStateFlow<Map<String, List<CustomGroup>>>(emptyMap())
    val custom: StateFlow<Map<String, List<CustomGroup>>> = _custom.asStateFlow()
    private val _naming = MutableStateFlow<Map<String, ChannelNaming>>(emptyMap())
    val naming: StateFlow<Map<String, ChannelNaming>> = _naming.asStateFlow()

    /** Bumped on every playlist edit. */
    private val _changes = MutableStateFlow(0)
    val changes: StateFlow<Int> = _changes.asStateFlow()

    // Sits below the flow fields because initialisers run in declaration order, and publish writes
    // to those flows.
    init { publish() }

    // MARK: Auto-selection memory (device-local)

    val inUse: String? get() = doc.inUse

    // Writes only when the id differs and never sets dirty. merge builds on doc.copy, so this
    // value survives a merge.
    suspend fun rememberInUse(id: String) = mutex.withLock {
        if (doc.inUse != id) persist(doc.copy(inUse = id))
    }

    // MARK: Parental lock (synced)

    suspend fun setLockCode(code: String?) = mutex.withLock {
        // Stores codeHash of the code; null clears the lock. The lock gets its own stamp so that
        // merge can resolve it separately from playlists.
        persist(doc.copy(lockCode = code?.let(::codeHash), lockUpdatedAt = stamp(doc.lockUpdatedAt), dirty = true))
    }
    val hasLockCode: Boolean get() = doc.lockCode != null

    /** True when a lock code is set and [code] matches it. */
    fun checkLockCode(code: String): Boolean =
        doc.lockCode.let { it != null && it == codeHash(code) }

    // Takes the next document explicitly so that persist can publish what it has just installed.
    private fun publish(next: ChannelChoicesDocument = doc) {
        val playlist = next.playlists[playlistId ?: ""] ?: PlaylistChoices()
        _favourites.value = playlist.favourites.toSet()
        _favouriteOrder.value = playlist.favourites
        _recent.value = next.recent[playlistId ?: ""].orEmpty()
        _groups.value = next.playlists.filterValues { it.groups != GroupPrefs() }.mapValues { it.value.groups }
        _custom.value = next.playlists.filterValues { it.custom.isNotEmpty() }.mapValues { it.value.custom }
        _naming.value = next.playlists.filterValues { it.naming != ChannelNaming() }.mapValues { it.value.naming }
    }

    // The key is the explicit id, else the selected playlist, else "". A transform that returns an
    // equal value writes nothing, stamps nothing and leaves changes unchanged.
    private suspend fun edit(playlistId: String? = null, transform: (PlaylistChoices) -> PlaylistChoices) = mutex.withLock {
        val key = playlistId ?: this.playlistId ?: ""
        val before = doc.playlists[key] ?: PlaylistChoices()
        val after = transform(before)
        if (after != before) {
            // The stamp is derived from the playlist's previous updatedAt, so a later edit always
            // carries a higher stamp.
            persist(doc.copy(playlists = doc.playlists + (key to after.copy(updatedAt = stamp(before.updatedAt))), dirty = true))
            _changes.value += 1
        }
    }

    private fun load(): ChannelChoicesDocument = try {
        val bytes = blob.read()
        if (bytes == null) {
            ChannelChoicesDocument()
        } else {
            val tree = json.parseToJsonElement(bytes.decodeToString()).jsonObject
            // A missing or non-numeric version counts as 1, so the blob is decoded with the old
            // schema and upgraded.
            val version = (tree["version"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 1
            if (version >= 2) json.decodeFromJsonElement(ChannelChoicesDocument.serializer(), tree)
            else json.decodeFromJsonElement(ChannelChoicesV1.serializer(), tree).upgraded()
        }
    } catch (error: Exception) {
        // Any read or parse failure starts from an empty document. The stored blob is then
        // replaced at the next persist.
        ChannelChoicesDocument()
    }

    // MARK: Match preference overlay

    /**
     * The remembered pick for this event: the event itself first, then any of
     * its teams, then its league. Specific beats general.
     */
    fun choiceFor(event: SportsEvent): String? {
        // Specific beats general. For participants [p1,p2] with only teams[p2] set, the result is
        // p2's channel, because participants are tried in list order.
        val c = current
        c.events[event.id]?.let { return it }
        for (participant in event.participants) c.teams[participant.id]?.let { return it }
        // The league level is only honoured for events with no participants.
        if (event.participants.isEmpty()) {
            c.leagues[event.league.id]?.let { return it }
        }
        return null
    }

    /** Remember "show this channel for this event". */
    suspend fun choose(event: SportsEvent, channelId: String) {
        // Writes the pick for the event and for every participant. The league is written only when
        // there are no participants, matching choiceFor. takeLast(200) keeps the 200 newest keys
        // by insertion order; re-picking an existing event keeps its original position.
        edit { c ->
            c.copy(
                events = (c.events + (event.id to channelId)).toList().takeLast(200).toMap(),
                teams = c.teams + event.participants.associate { it.id to channelId },
                leagues = if (event.participants.isEmpty()) c.leagues + (event.league.id to channelId) else c.leagues,
            )
        }
    }

    /** Forget any remembered pick for this event. */
    suspend fun clear(event: SportsEvent) {
        // Removing the participants' team entries also drops the pick for any other event that
        // shares those teams.
        edit { c ->
            c.copy(
                events = c.events - event.id,
                teams = c.teams - event.participants.map { it.id }.toSet(),
                leagues = if (event.participants.isEmpty()) c.leagues - event.league.id else c.leagues,
            )
        }
    }

    // MARK: Favourites

    suspend fun toggleFavourite(channelId: String) {
        // A newly added favourite is appended at the end of the order.
        edit { c ->
            c.copy(favourites = if (channelId in c.favourites) c.favourites - channelId else c.favourites + channelId)
        }
    }

    /** Move a favourite [by] positions in the favourite order. */
    suspend fun moveFavourite(channelId: String, by: Int) {
        // Runs through edit, so a move that leaves the list unchanged writes nothing.
        edit { c -> c.copy(favourites = c.favourites.moved(channelId, by)) }
    }

    // MARK: Recent history

    suspend fun played(channelId: String) {
        // Bypasses edit, so history changes neither stamp a playlist, set dirty nor bump changes.
        mutex.withLock {
            val id = playlistId ?: ""
            val current = doc.recent[id].orEmpty()
            // This return leaves played entirely, skipping the write when the channel is already
            // at the front.
            if (current.firstOrNull() == channelId) return
            // Moves the channel to the front and drops its older copy, so [b,a,c] becomes [a,b,c].
            // The list is capped at 20.
            persist(doc.copy(recent = doc.recent + (id to (listOf(channelId) + current.filterNot { it == channelId }).take(20))))
        }
    }

    suspend fun clearRecent() {
        mutex.withLock {
            // Drops the whole entry for the key and persists even if nothing was stored.
            persist(doc.copy(recent = doc.recent - (playlistId ?: "")))
        }
    }

    // MARK: Group prefs

    suspend fun updateGroups(playlistId: String, change: (GroupPrefs) -> GroupPrefs) = edit(playlistId) { it.copy(groups = change(it.groups)) }

    // MARK: Custom groups and display naming

    suspend fun createGroup(playlistId: String, name: String, channels: List<String>): String {
        // Trims the name and deduplicates channels before storing them. The generated id is
        // returned to the caller.
        val group = CustomGroup(CustomGroup.newId(), name.trim(), channels.distinct())
        edit(playlistId) { it.copy(custom = it.custom + group) }
        return group.id
    }

    suspend fun renameGroup(playlistId: String, groupId: String, name: String) {
        // A blank name leaves the group as it is.
        if (name.isBlank()) return
        edit(playlistId) { c -> c.copy(custom = c.custom.map { if (it.id == groupId) it.copy(name = name.trim()) else it }) }
    }

    // Also strips the id from order, hidden and locked, so group prefs never point at a deleted
    // group.
    suspend fun deleteGroup(playlistId: String, groupId: String) = edit(playlistId) { c ->
        c.copy(
            groups = c.groups.copy(order = c.groups.order - groupId, hidden = c.groups.hidden - groupId, locked = c.groups.locked - groupId),
            custom = c.custom.filterNot { it.id == groupId },
        )
    }

    suspend fun setInGroup(playlistId: String, groupId: String, channelId: String, member: Boolean) = edit(playlistId) { c ->
        c.copy(custom = c.custom.map {
            // Adds a channel only if it is absent, which keeps channels unique. Adding an existing
            // member falls to else, so edit sees no change.
            when {
                it.id != groupId -> it
                member && channelId !in it.channels -> it.copy(channels = it.channels + channelId)
                !member -> it.copy(channels = it.channels - channelId)
                else -> it
            }
        })
    }

    suspend fun moveInGroup(playlistId: String, groupId: String, channelId: String, by: Int) = edit(playlistId) { c ->
        c.copy(custom = c.custom.map { if (it.id == groupId) it.copy(channels = it.channels.moved(channelId, by)) else it })
    }

    // Both renames and removals run through edit, so clearing a rename that never existed writes
    // nothing.
    suspend fun renameChannel(playlistId: String, channelId: String, name: String?) = edit(playlistId) { c ->
        // A null or blank name removes the rename.
        val clean = name?.trim()?.takeIf { it.isNotEmpty() }
        c.copy(naming = c.naming.copy(renames = if (clean == null) c.naming.renames - channelId else c.naming.renames + (channelId to clean)))
    }

    suspend fun updateNaming(playlistId: String, change: (ChannelNaming) -> ChannelNaming) = edit(playlistId) { it.copy(naming = change(it.naming)) }

    // MARK: Match preference overlay

    /**
     * Apply a remembered pick on top of automatic matches. An already matched
     * channel is marked as picked by the user; otherwise it is built from
     * [channels]. Either way it sorts to the very top.
     */
    fun apply(event: SportsEvent, matches: List<ChannelMatch>, channels: Map<String, Channel>): List<ChannelMatch> {
        // With no remembered pick, the automatic matches come back unchanged.
        val chosenId = choiceFor(event) ?: return matches
        val existing = matches.firstOrNull { it.channel.id == chosenId }
        // A channel that is already matched keeps its own confidence and just gains the
        // PickedByUser reason. A chosen id missing from channels returns the matches untouched.
        val pinned = existing?.run { copy(reasons = reasons + MatchReason.PickedByUser) }
            ?: ChannelMatch(
                channel = channels[chosenId] ?: return matches,
                score = 100,
                reasons = setOf(MatchReason.PickedByUser),
                programme = null,
                quality = GameChannelMatcher.qualityOf(channels[chosenId]!!.matchName),
            )
        // The pinned match goes first, and every other entry for the same channel is dropped.
        return listOf(pinned) + matches.filter { it.channel.id != chosenId }
    }

    // MARK: Reset

    suspend fun reset(): Unit = mutex.withLock { persist(ChannelChoicesDocument()) }

    // Always called with the mutex held. A failed write is swallowed, which leaves memory ahead of
    // disk until a later persist succeeds.
    private fun persist(next: ChannelChoicesDocument) {
        doc = next
        publish(next)
        try {
            val bytes = json.encodeToString(ChannelChoicesDocument.serializer(), next).encodeToByteArray()
            blob.write(bytes)
        } catch (e: Exception) {
            // The change stays in memory; the next save attempt writes it.
        }
    }

    // Keeps stamps strictly increasing even if the clock steps back: previous 5000 with the clock
    // at 4000 gives 5001.
    private fun stamp(previous: Long): Long = clock().coerceAtLeast(previous + 1)

    // MARK: SyncedLibrary

    override val key: String = "channels"

    // Returns null while nothing is dirty. The stamp is the newest lock or playlist stamp, but at
    // least one past the last remote stamp: newest 900 with remote 1000 gives 1001.
    override suspend fun pending(now: Long): LibraryDoc? = mutex.withLock {
        if (!doc.dirty) return null
        val shared = doc.shared()
        val newest = max(shared.lockUpdatedAt, shared.playlists.values.maxOfOrNull { it.updatedAt } ?: 0L)
        LibraryDoc(key, json.encodeToJsonElement(SharedChannels.serializer(), shared).jsonObject, max(newest, doc.remoteUpdatedAt + 1))
    }

    override suspend fun merge(remote: LibraryDoc): Unit = mutex.withLock {
        // An undecodable remote counts as empty, so all local playlists survive and the document
        // stays dirty.
        val theirs = try {
            json.decodeFromJsonElement(SharedChannels.serializer(), remote.data)
        } catch (error: Exception) {
            SharedChannels()
        }
        // Per playlist, the newer preference set wins as a whole. Device-local
        // inUse is preserved across a merge.
        val playlists = (doc.playlists.keys + theirs.playlists.keys).associateWith { id ->
            val mine = doc.playlists[id]
            val their = theirs.playlists[id]
            when {
                // The id comes from the union of both key sets, so mine and their cannot both be
                // null.
                mine == null -> their!!
                their == null -> mine
                // On equal stamps the local copy is kept.
                their.updatedAt > mine.updatedAt -> their
                else -> mine
            }
        }
        // The parental lock is its own synced field: the newest stamp wins.
        val theirLock = theirs.lockUpdatedAt > doc.lockUpdatedAt
        val merged = doc.copy(
            playlists = playlists,
            lockCode = if (theirLock) theirs.lockCode else doc.lockCode,
            lockUpdatedAt = max(doc.lockUpdatedAt, theirs.lockUpdatedAt),
            remoteUpdatedAt = max(doc.remoteUpdatedAt, remote.updatedAt),
        )
        // dirty stays true while the merged shared part still differs from what the remote sent,
        // so pending sends it back. It becomes false when they match.
        persist(merged.copy(dirty = merged.shared() != theirs))
    }

    companion object {
        /**
         * Skips keys this schema doesn't know, and writes defaulted fields out as well.
         */
        private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}

// ---- pure helpers ------------------------------------------------------------

/** [item] moved [by] places within [list], clamped to the ends; unchanged if absent or [by] is 0. */
fun <T> moved(list: List<T>, item: T, by: Int): List<T> {
    val index = list.indexOf(item)
    if (index < 0 || by == 0) return list
    // Clamped: moving a in [a, b, c] by 5 gives target 2, so [b, c, a].
    val target = (index + by).coerceIn(0, list.lastIndex)
    return list.toMutableList().apply { removeAt(index); add(target, item) }
}

/** [item] moved [by] places within this list; see [moved]. */
@JvmName("movedIn")
fun <T> List<T>.moved(item: T, by: Int): List<T> = moved(this, item, by)

/**
 * Trimming makes codes that differ only in outer whitespace hash alike.
 */
private fun codeHash(code: String): String = M3uSource.hash("dornetra-lock:" + code.trim())
