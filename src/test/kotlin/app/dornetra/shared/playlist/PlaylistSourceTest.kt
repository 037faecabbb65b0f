/*
 * Runs both playlist kinds against a local ProviderStub through a real CIO client.
 * PlaylistSource.of picks the source type from the StoredPlaylist kind. Each source then loads
 * channels, builds stream links and fetches a guide parsed by XmltvParser. The stub records
 * request paths, which show which guide URL was actually fetched. The last test covers the helpers
 * for Xtream login links, network failure reasons and user agent strings.
 */
package app.dornetra.shared.playlist

import app.dornetra.shared.epg.XmltvParser
import app.dornetra.shared.net.UserAgents
import app.dornetra.shared.storage.PlaylistKind
import app.dornetra.shared.storage.StoredPlaylist
import app.dornetra.shared.xtream.NetworkFailure
import app.dornetra.shared.xtream.XtreamException
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import stubs.provider.ProviderData
import stubs.provider.ProviderStub
import java.net.ConnectException
import java.net.UnknownHostException
import kotlin.test.*
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

class PlaylistSourceTest {
    /**
     * Start of the single programme in xmltv, 20:00 UTC.
     */
    private val eight = Instant.parse("2026-01-01T20:00:00Z")
    private val xmltv = """<tv><programme channel="sport1" start="20260101200000 +0000" stop="20260101210000 +0000"><title>Match</title></programme></tv>"""
    /**
     * One category, one live stream and one M3U entry, all tied to guide channel sport1. The
     * assertions expect {base} in the M3U text to come back as the stub's own address.
     */
    private val data = ProviderData(
        liveCategories = Json.decodeFromString<JsonArray>("""[{"category_id":"1","category_name":"Sports"}]"""),
        liveStreams = Json.decodeFromString<JsonArray>("""[{"stream_id":101,"name":"Sport One","category_id":"1","epg_channel_id":"sport1"}]"""),
        xmltv = xmltv,
        m3u = "#EXTM3U url-tvg=\"{base}/guide.xml\"\n" +
            "#EXTINF:-1 tvg-id=\"sport1\" group-title=\"Sports\",Sport One\n{base}/live/user/pass/101.ts\n",
    )

    /**
     * Only the server, kind, guide URL and guide offset vary between tests. The user and pass
     * credentials match the stub's.
     */
    private fun stored(server: String, kind: PlaylistKind, epgUrl: String? = null, offset: Int = 0) =
        StoredPlaylist("p1", "Test", server, "user", "pass", 0, 0, kind = kind, epgUrl = epgUrl, guideOffsetMinutes = offset)

    /**
     * Starts the stub and a client and runs the suspend block to completion. It then closes the
     * client before the stub.
     */
    private fun withStub(block: suspend (ProviderStub, HttpClient) -> Unit) =
        ProviderStub("user", "pass", data).use { stub ->
            HttpClient(CIO).use { http -> runBlocking { block(stub, http) } }
        }

    @Test
    fun `an M3U playlist loads channels, their stream links and the header guide with the stored offset`() = withStub { stub, http ->
        val source = PlaylistSource.of(http, stored("${stub.base}/playlist.m3u", PlaylistKind.M3u, offset = 15))
        assertIs<M3uSource>(source)
        val channel = source.load().channels.single()
        assertEquals(Triple("Sport One", "sport1", "Sports"), Triple(channel.name, channel.epgChannelId, channel.group))
        assertEquals("${stub.base}/live/user/pass/101.ts", source.streamUrl(channel))
        val programme = source.guide(XmltvParser()).programmes("sport1").single()
        // The stored 15-minute offset moves the 20:00 start to 20:15.
        assertEquals(eight + 15.minutes, programme.start)
        // No epgUrl is stored, so the guide came from the url-tvg header.
        assertTrue(stub.requests.any { it.startsWith("/guide.xml") })
    }

    @Test
    fun `an Xtream playlist loads grouped channels and falls back to the provider guide`() = withStub { stub, http ->
        ProviderStub("other", "x").use { emptyGuide ->
            val source = PlaylistSource.of(http, stored(stub.base, PlaylistKind.Xtream, epgUrl = "${emptyGuide.base}/guide.xml"))
            assertIs<XtreamSource>(source)
            val channel = source.load().channels.single()
            // The channel id is the stream_id, and the group is the category name looked up by
            // category_id.
            assertEquals(Triple("101", "Sports", "sport1"), Triple(channel.id, channel.group, channel.epgChannelId))
            assertEquals("${stub.base}/live/user/pass/101.ts", source.streamUrl(channel))
            // A channel id of m123 gets no link.
            assertNull(source.streamUrl(channel.copy(id = "m123")))
            // The playlist's guide URL lists no programmes, so the provider's own xmltv.php is used.
            assertEquals("Match", source.guide(XmltvParser()).programmes("sport1").single().title)
            assertTrue(emptyGuide.requests.contains("/guide.xml"))
            assertTrue(stub.requests.any { it.startsWith("/xmltv.php") })
        }
        // A guide URL that fails outright also falls back.
        val failing = PlaylistSource.of(http, stored(stub.base, PlaylistKind.Xtream, epgUrl = "${stub.base}/none.xml"))
        // The fallback guide still yields the provider's single programme.
        assertEquals(1, failing.guide(XmltvParser()).programmeCount)
    }

    @Test
    fun `Xtream links, network failure reasons and user agents follow their rules`() {
        assertEquals(Triple("http://h:8080", "a@b", "p q"),
            PlaylistLinks.xtreamLogin("http://h:8080/get.php?username=a%40b&password=p+q&type=m3u_plus"))
        // A list.m3u path gives null, and so does a get.php-style link that lacks a password.
        assertNull(PlaylistLinks.xtreamLogin("http://h:8080/list.m3u?username=a&password=b"))
        assertNull(PlaylistLinks.xtreamLogin("http://h:8080/player_api.php?username=a"))
        // The reason is found on the wrapped cause.
        assertEquals(NetworkFailure.HostNotFound, NetworkFailure.of(RuntimeException("wrapped", UnknownHostException("h"))))
        assertEquals(NetworkFailure.Refused.message, XtreamException.Network(ConnectException("x")).message)
        assertEquals(NetworkFailure.Other, NetworkFailure.of(IllegalStateException("boom")))
        // Blank input falls back to the default agent.
        assertEquals("Dornetra/0.1", UserAgents.effective("  "))
        // Input that still holds a line break after trimming also falls back.
        assertEquals("Dornetra/0.1", UserAgents.effective("VLC\n".repeat(2)))
        // Otherwise the value is used, trimmed.
        assertEquals("MyBox/1", UserAgents.effective(" MyBox/1 "))
        assertEquals("VLC", UserAgents.label("VLC/3.0.21 LibVLC/3.0.21"))
        // An agent that is not recognised is labelled Custom.
        assertEquals("Custom", UserAgents.label("MyBox/1"))
    }
}
