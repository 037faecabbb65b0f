/*
 * Downloads an XMLTV guide and streams it into an EpgIndex, turning exceptions other than
 * cancellation into XtreamException.
 */
@file:JvmName("PlaylistSourceKt")

package app.dornetra.shared.playlist

import app.dornetra.shared.epg.EpgIndex
import app.dornetra.shared.epg.XmltvParser
import app.dornetra.shared.net.guideTimeouts
import app.dornetra.shared.net.parseXmltvStream
import app.dornetra.shared.xtream.XtreamException
import io.ktor.client.HttpClient
import io.ktor.client.request.prepareGet
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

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
