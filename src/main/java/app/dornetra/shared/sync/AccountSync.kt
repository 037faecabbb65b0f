package app.dornetra.shared.sync

import app.dornetra.shared.api.ApiException
import app.dornetra.shared.api.DornetraApi
import app.dornetra.shared.settings.SettingsStore
import app.dornetra.shared.storage.PlaylistStore
import kotlin.time.Clock

/**
 * Reconciles this device's local stores with the account copy on the server.
 *
 * Pending playlists and settings are pushed first, remote changes are then pulled page by
 * page, and library documents are pushed last.
 */
class AccountSync(
    private val api: DornetraApi,
    private val playlists: PlaylistStore,
    private val settings: SettingsStore,
    private val library: List<SyncedLibrary> = emptyList(),
    private val now: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
    // The returned counts work like this: pushed is the pending playlist count minus the rejected
    // keys, so 5 pending with 2 rejected gives 3, and pulled adds up the playlist changes across
    // every page.
    suspend fun sync(): SyncOutcome {
        val pending = playlists.pending()
        // With nothing pending, no push request is made and the rejected set stays empty.
        val rejected = if (pending.isEmpty()) {
            emptySet()
        } else {
            val result = api.pushPlaylists(pending)
            playlists.markPushed(pending, result.stored, result.rejected.keys)
            result.rejected.keys
        }

        settings.pending()?.let { local ->
            // Push local settings and merge the values the server returns.
            settings.merge(api.putSettings(local))
        }

        // Pull until the server reports no more pages.
        var pulled = 0
        // Each page's cursor is stored with that page's playlists and becomes the next request's
        // starting point, so the loop always fetches at least one page.
        var since = playlists.syncCursor()
        while (true) {
            val remote = api.pullChanges(since)
            remote.settings?.let { settings.merge(it) }
            // Server documents go to the first local library whose key matches, and documents with
            // no matching key are ignored.
            remote.library.forEach { doc -> library.firstOrNull { it.key == doc.key }?.merge(doc) }
            playlists.merge(remote.playlists, remote.cursor)
            pulled += remote.playlists.size
            since = remote.cursor
            if (!remote.hasMore) break
        }

        // Library documents are pushed last, after the pull.
        library.forEach { doc -> pushLibrary(doc) }

        return SyncOutcome(
            pushed = pending.size - rejected.size,
            pulled = pulled,
            rejected = rejected,
        )
    }

    /**
     * Push one library document's pending ops in two rounds: first those up to now, then
     * all that remain, merging what the server returns each time. A 404 skips library
     * sync for this document; any other API error propagates.
     */
    private suspend fun pushLibrary(doc: SyncedLibrary) {
        repeat(2) { attempt ->
            val ops = doc.pending(if (attempt == 0) now() else Long.MAX_VALUE) ?: return
            try {
                doc.merge(api.putLibrary(ops))
            } catch (e: ApiException) {
                when (e.status) {
                    404 -> return
                    else -> throw e
                }
            }
        }
    }
}
