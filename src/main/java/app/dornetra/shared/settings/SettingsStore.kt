/*
 * Keeps one settings document in memory, mirrors each part of it into a state flow, and writes the
 * whole document back to the blob store after every accepted change. Construction reads the blob
 * once through load. After that, each mutating method takes the mutex, builds a modified copy of
 * the document and hands it to persist. The synced flag links update, pending, merge and replace:
 * update clears it, pending reads it, and merge or replace set it.
 */
package app.dornetra.shared.settings

import app.dornetra.shared.storage.BlobStore
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * The single writer for the app's settings.
 *
 * One JSON blob in [BlobStore] holds **everything** — the synced [AppSettings]
 * and the device-local bits ([Appearance], the "show presence" toggle, reduce
 * motion, language, player and control preferences, recent searches). Keeping
 * them in one file means a single `write` per change; only the synced
 * [AppSettings] is handed out for upload (see [pending]).
 *
 * Each part is exposed as a [StateFlow] so observers see changes live.
 * Mutations are serialized by a [Mutex] so the read–modify–write of [update] can
 * never lose an edit to a concurrent one.
 */
class SettingsStore(
    private val blob: BlobStore,
    private val clock: Clock = Clock.System,
) {
    private val mutex = Mutex()
    /**
     * Kotlin initialises properties in declaration order, so doc must come before the flows that
     * read it. The read here is a plain synchronous call made during construction.
     */
    private var doc: SettingsDocument = load()

    private val _settings = MutableStateFlow(doc.settings)
    val settings: StateFlow<AppSettings> = _settings.asStateFlow()

    private val _appearance = MutableStateFlow(doc.appearance)
    val appearance: StateFlow<Appearance?> = _appearance.asStateFlow()

    private val _showPresence = MutableStateFlow(doc.showPresence)
    val showPresence: StateFlow<Boolean> = _showPresence.asStateFlow()

    private val _reduceMotion = MutableStateFlow(doc.reduceMotion)
    val reduceMotion: StateFlow<Boolean?> = _reduceMotion.asStateFlow()

    private val _language = MutableStateFlow(doc.language)
    val language: StateFlow<String?> = _language.asStateFlow()

    private val _player = MutableStateFlow(doc.player)
    val player: StateFlow<PlayerPrefs> = _player.asStateFlow()

    private val _controls = MutableStateFlow(doc.controls)
    val controls: StateFlow<ControlPrefs> = _controls.asStateFlow()

    private val _recentSearches = MutableStateFlow(doc.recentSearches)
    val recentSearches: StateFlow<List<String>> = _recentSearches.asStateFlow()

    /** Whether the first-run follow-setup has been offered. */
    val followSetupOffered: Boolean get() = doc.followSetupOffered

    /**
     * Apply a synced-settings change. Bumps [AppSettings.updatedAt] so the change
     * wins the last-write-wins merge, and clears the synced flag so [pending]
     * returns it.
     */
    suspend fun update(change: (AppSettings) -> AppSettings) = mutex.withLock {
        val now = clock.now().toEpochMilliseconds()
        // The stamp is the larger of the clock and the previous stamp plus one, so it always
        // increases even if two edits share a millisecond or the clock steps back. For example,
        // with a stored 1000 and a clock of 995, the stamp becomes 1001. This matters because
        // merge only adopts a remote row that is strictly newer.
        val next = change(doc.settings).copy(updatedAt = maxOf(now, doc.settings.updatedAt + 1))
        persist(doc.copy(settings = next, synced = false))
    }

    /** Flip the "show presence" toggle (device-local, persisted). */
    suspend fun setShowPresence(on: Boolean) = mutex.withLock {
        // Returning early when nothing changes skips both the flow emission and the disk write.
        if (doc.showPresence == on) return@withLock
        persist(doc.copy(showPresence = on))
    }

    /** Persist the "reduce motion" preference (device-local). */
    suspend fun setReduceMotion(on: Boolean?) = mutex.withLock {
        if (doc.reduceMotion == on) return@withLock
        persist(doc.copy(reduceMotion = on))
    }

    /** Set the in-app language tag, or null to clear it (device-local). */
    suspend fun setLanguage(tag: String?) = mutex.withLock {
        if (doc.language == tag) return@withLock
        persist(doc.copy(language = tag))
    }

    /** Adjust the persisted player preferences. */
    suspend fun updatePlayer(change: (PlayerPrefs) -> PlayerPrefs) = mutex.withLock {
        val next = change(doc.player)
        // A change that returns an equal value (by ==) writes nothing.
        if (next == doc.player) return@withLock
        persist(doc.copy(player = next))
    }

    /** Adjust the persisted playback-control presentation preferences. */
    suspend fun updateControls(change: (ControlPrefs) -> ControlPrefs) = mutex.withLock {
        val next = change(doc.controls)
        if (next == doc.controls) return@withLock
        persist(doc.copy(controls = next))
    }

    /** Mark the first-run follow-setup as offered so it isn't shown twice. */
    suspend fun markFollowSetupOffered() = mutex.withLock {
        if (doc.followSetupOffered) return@withLock
        persist(doc.copy(followSetupOffered = true))
    }

    /** Record a search, dedup'd case-insensitively (newest first, max 8); queries under 2 chars ignored. */
    suspend fun rememberSearch(query: String) = mutex.withLock {
        val q = query.trim()
        if (q.length < 2) return@withLock
        // For example, with stored ["Goal", "tennis"], the query " goal " trims to "goal". The
        // filter drops "Goal", giving ["goal", "tennis"], so the newest spelling replaces the old
        // one. The take(8) call discards the oldest entries.
        val next = (listOf(q) + doc.recentSearches.filterNot { it.equals(q, ignoreCase = true) }).take(8)
        // Searching the current first entry again with the same spelling gives an identical list,
        // so nothing is written.
        if (next == doc.recentSearches) return@withLock
        persist(doc.copy(recentSearches = next))
    }

    /** Clear the recent-search history (device-local). */
    suspend fun clearRecentSearches() = mutex.withLock {
        if (doc.recentSearches.isEmpty()) return@withLock
        persist(doc.copy(recentSearches = emptyList()))
    }

    /**
     * The synced settings still to upload, or `null` when the stored settings
     * are already marked as synced.
     */
    suspend fun pending(): AppSettings? = mutex.withLock { doc.settings.takeUnless { doc.synced } }

    /**
     * Merge a [remote] settings row into the cache by `updatedAt`
     * (last-write-wins): adopt it only when it is **strictly newer** than what
     * we hold; an equal row just seals the sync flag. Device-local fields are
     * preserved by construction.
     */
    suspend fun merge(remote: AppSettings) = mutex.withLock {
        when {
            // A newer remote row replaces the local settings wholesale and counts as synced.
            remote.updatedAt > doc.settings.updatedAt ->
                persist(doc.copy(settings = remote, synced = true))
            // An identical row that is not yet marked synced only sets the flag. An older row, or
            // one with the same stamp but different content, leaves synced as it was, so pending
            // keeps offering the local row.
            remote == doc.settings && !doc.synced ->
                persist(doc.copy(synced = true))
            else -> Unit   // keep the local row unchanged
        }
    }

    /**
     * Replace the synced settings with [remote] verbatim (defaults when null)
     * and mark them synced.
     */
    suspend fun replace(remote: AppSettings?) = mutex.withLock {
        // Unlike merge, this ignores updatedAt, so the stamp can move backwards. A later update
        // still stamps max(now, stamp + 1).
        val settings = remote ?: AppSettings()
        persist(doc.copy(settings = settings, synced = true))
    }

    /**
     * Any failure to read or decode yields defaults. The next persist then overwrites the blob
     * with that document.
     */
    private fun load(): SettingsDocument = try {
        blob.read()?.let { json.decodeFromString(SettingsDocument.serializer(), it.decodeToString()) }
            ?: SettingsDocument()
    } catch (e: Exception) {
        SettingsDocument()            // unreadable blob → start fresh
    }

    private fun persist(next: SettingsDocument) {
        doc = next
        // The flows are updated before the write, so observers see a change even if the write
        // throws. A later successful persist rewrites the whole document.
        _settings.value = next.settings
        _appearance.value = next.appearance
        _showPresence.value = next.showPresence
        _reduceMotion.value = next.reduceMotion
        _language.value = next.language
        _recentSearches.value = next.recentSearches
        _player.value = next.player
        _controls.value = next.controls
        try {
            blob.write(json.encodeToString(SettingsDocument.serializer(), next).encodeToByteArray())
        } catch (e: Exception) {
            // a failed write keeps the in-memory state
        }
    }

    private companion object {
        /**
         * With ignoreUnknownKeys, stored JSON that has extra fields still decodes. With
         * encodeDefaults, every field is written even when it holds its default value.
         */
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    }
}
