/*
 * Implements DornetraApi over two generated HTTP clients: SportsApi serves the schedule and game
 * search, and SyncApi pushes and pulls playlist changes. Each call unwraps its response with
 * orThrow before reading fields, so whatever failure orThrow reports reaches the caller. Generated
 * models are converted to app types such as SportsEvent, StoredPlaylist and LibraryDoc before they
 * are returned.
 */
package app.dornetra.shared.api

import app.dornetra.shared.api.generated.apis.SportsApi
import app.dornetra.shared.api.generated.apis.SyncApi
import app.dornetra.shared.model.SportsEvent
import app.dornetra.shared.storage.StoredPlaylist
import app.dornetra.shared.api.generated.models.SyncPush
import app.dornetra.shared.api.generated.models.SyncPushPlaylistsInner
import app.dornetra.shared.sync.LibraryDoc
import kotlin.time.Instant

class HttpDornetraApi(
    private val sports: SportsApi,
    private val sync: SyncApi,
) : DornetraApi {

    override suspend fun schedule(from: Instant, to: Instant): List<SportsEvent> =
        sports.getSchedule(from=from, to=to)
            .orThrow().events.map { it.toEvent() }

    /**
     * A blank or whitespace-only query becomes null, so "  " sends no q at all; entityId is passed
     * unchanged as the sport filter.
     */
    override suspend fun searchGames(query: String?, entityId: String?): List<SportsEvent> =
        sports.searchEvents(
            q = query?.trim()?.takeIf { it.isNotEmpty() },
            sport = entityId,
        ).orThrow()
            .events.map { it.toEvent() }

    override suspend fun pushPlaylists(playlists: List<StoredPlaylist>): SyncPushResult {
        // An empty list returns an empty result without making a request.
        if (playlists.isEmpty()) return SyncPushResult(emptyList(), emptyMap())
        // Each stored playlist maps field for field, including deletedAt; isM3u true selects M3U
        // and anything else XTREAM.
        val body = SyncPush(
            playlists.map { p ->
                SyncPushPlaylistsInner(
                    createdAt = p.createdAt,
                    epgUrl = p.epgUrl,
                    id = p.id,
                    kind = if (p.isM3u) SyncPushPlaylistsInner.Kind.M3U else SyncPushPlaylistsInner.Kind.XTREAM,
                    name = p.name,
                    password = p.password,
                    server = p.server,
                    updatedAt = p.updatedAt,
                    username = p.username,
                    userAgent = p.userAgent,
                    // A zero offset is left out of the request
                    guideOffsetMinutes = p.guideOffsetMinutes.takeIf { it != 0 },
                    deletedAt = p.deletedAt,
                )
            },
        )
        val result = sync.pushChanges(body).orThrow()
        // The playlists the server returns are converted back to stored form, and rejected entries
        // of any other kind are dropped.
        return SyncPushResult(
            result.playlists.map { it.toStored() },
            // Only playlist rejections are reported, keyed by playlist id
            result.rejected
                .filter { it.kind.value == "playlist" }
                .associate { it.id to it.error.message },
        )
    }

    override suspend fun pullChanges(since: String?): SyncPage {
        // The since argument is forwarded as given, with null allowed. The page carries back the
        // server's cursor and hasMore. A missing settings value stays null, and a missing library
        // list becomes empty.
        val delta = sync.pullChanges(since = since).orThrow()
        return SyncPage(
            cursor = delta.cursor,
            hasMore = delta.hasMore,
            playlists = delta.playlists.map { it.toStored() },
            settings = delta.settings?.toAppSettings(),
            library = delta.library.orEmpty().map { doc ->
                LibraryDoc(doc.key.value, doc.data, doc.updatedAt)
            },
        )
    }

}
