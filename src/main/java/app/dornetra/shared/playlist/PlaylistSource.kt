/*
 * Defines a playlist's channel and guide source and builds the right kind from a stored playlist.
 * of wraps the shared HttpClient with the playlist's user agent, picks an M3U or Xtream source,
 * then sets guideShift from the stored minute offset, so callers get a source whose guide
 * correction is already applied.
 */
package app.dornetra.shared.playlist

import app.dornetra.shared.epg.EpgIndex
import app.dornetra.shared.epg.GuideShift
import app.dornetra.shared.epg.XmltvParser
import app.dornetra.shared.match.Channel
import app.dornetra.shared.net.UserAgents
import app.dornetra.shared.net.guideTimeouts
import app.dornetra.shared.net.parseXmltvStream
import app.dornetra.shared.storage.StoredPlaylist
import app.dornetra.shared.xtream.XtreamClient
import app.dornetra.shared.xtream.XtreamException
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

/** Where a playlist's channels and guide come from, whatever its form. */
sealed interface PlaylistSource {

    /** The time correction applied to this source's guide. */
    var guideShift: GuideShift

    /** The guide address stored with the playlist. */
    val epgUrl: String?
    suspend fun load(): LoadedChannels

    /** The guide of this source, parsed through [parser]. */
    suspend fun guide(parser: XmltvParser): EpgIndex

    fun streamUrl(channel: Channel): String?

    companion object {
        /** An M3U source for M3U playlists, an Xtream source otherwise. */
        fun of(http: HttpClient, playlist: StoredPlaylist): PlaylistSource {
            val client = UserAgents.client(http, playlist.userAgent)
            // Both kinds of source use the same user-agent client, and the Xtream source also
            // passes it to its XtreamClient.
            val source = if (playlist.isM3u) M3uSource(client, playlist.server, playlist.epgUrl)
            else XtreamSource(XtreamClient(client, playlist.credentials()), client, playlist.epgUrl)
            source.guideShift = GuideShift(playlist.guideOffsetMinutes)
            return source
        }
    }
}

/**
 * Downloads an XMLTV guide and streams it into an EpgIndex, turning exceptions other than
 * cancellation into XtreamException.
 */
suspend fun fetchGuide(http: HttpClient, link: String, parser: XmltvParser): EpgIndex {
    val statement = try {
        http.prepareGet {
            url(link)
            guideTimeouts()
        }
    } catch (e: Exception) {
        throw XtreamException.Network(e)
    }
    return try {
        statement.execute { response ->
            if (!response.status.isSuccess()) throw XtreamException.Http(response.status.value)
            parseXmltvStream(response.bodyAsChannel(), parser)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: XtreamException) {
        throw e
    } catch (e: Exception) {
        throw XtreamException.Network(e)
    }
}
