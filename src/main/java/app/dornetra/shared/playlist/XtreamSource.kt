/*
 * Adapts an Xtream portal client to PlaylistSource. load fetches the live stream list with the
 * client's credentials, resolves category names once into the cached groups map and maps each
 * stream to a Channel. guide applies guideShift to the parser before trying the epgUrl guide and
 * then the portal guide, so both sources get the same shift. streamUrl parses a channel id back
 * into a numeric stream id, so it depends on ids built by load.
 */
package app.dornetra.shared.playlist

import app.dornetra.shared.epg.EpgIndex
import app.dornetra.shared.epg.GuideShift
import app.dornetra.shared.epg.XmltvParser
import app.dornetra.shared.match.Channel
import app.dornetra.shared.xtream.XtreamClient
import app.dornetra.shared.xtream.loadChannelList

import io.ktor.client.HttpClient

import java.util.concurrent.CancellationException

/**
 * A Xtream portal. Channels come from the portal's live streams, with the live category names
 * supplied as the groups. The guide is fetched from [epgUrl] when one is set; if that yields
 * nothing, the portal's own guide is the fallback.
 */
class XtreamSource(
    val client: XtreamClient,
    private val http: HttpClient,
    override val epgUrl: String? = null,
) : PlaylistSource {
    override var guideShift: GuideShift = GuideShift.NONE

    /** `category id → name`, resolved on first load. */
    private var groups: Map<String, String> = emptyMap()

    override suspend fun load(): LoadedChannels {
        val list = loadChannelList(http, client.credentials)
        // Follow the portal's own redirect, if any, for the category lookup.
        val active = list.movedTo?.let { XtreamClient(http, it) } ?: client
        // Categories are fetched only while the cache is empty. A failed lookup leaves it empty,
        // so the next load retries, and this load's channels get null group names.
        if (groups.isEmpty()) {
            groups =
                try {
                    active.liveCategories().associate { it.id to it.name }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    emptyMap()
                }
        }
        val channels =
            list.streams.map { s ->
                Channel(
                    id = s.streamId.toString(),
                    name = s.name,
                    epgChannelId = s.epgChannelId,
                    category = s.categoryId,
                    group = groups[s.categoryId],
                    archiveDays = s.tvArchiveDays,
                )
            }
        return LoadedChannels(channels, groups, list.movedTo)
    }

    override suspend fun guide(parser: XmltvParser): EpgIndex {
        val shifted = parser.shifted(guideShift)
        if (epgUrl != null) {
            // A guide address that fails or lists no programmes yields nothing: use the portal's.
            val idx = try { fetchGuide(http, epgUrl, shifted) } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
            if (idx != null && idx.programmeCount > 0) return idx
        }
        return client.guide(shifted)
    }

    /**
     * A channel id that is not a number gives null.
     */
    override fun streamUrl(channel: Channel): String? =
        channel.id.toLongOrNull()?.let { client.liveStreamUrl(it) }
}
