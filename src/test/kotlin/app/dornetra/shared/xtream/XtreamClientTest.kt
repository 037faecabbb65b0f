/*
 * Tests XtreamClient and its helpers against ProviderStub, a local provider, over a real CIO
 * HttpClient. They cover login standing, parsing after a byte-order mark, loading the channel list
 * with a fall back from https to http, the on-demand catalogue in both episode shapes, building
 * playback and guide URLs, and parsing and shifting a gzipped guide. withStub gives each test its
 * own stub and client and closes both afterwards.
 */
package app.dornetra.shared.xtream

import app.dornetra.shared.epg.GuideShift
import app.dornetra.shared.epg.XmltvParser
import app.dornetra.shared.i18n.Message
import app.dornetra.shared.i18n.Messages
import app.dornetra.shared.playlist.fetchGuide
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import stubs.provider.ProviderData
import stubs.provider.ProviderStub
import kotlin.test.*
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

class XtreamClientTest {
    /**
     * These parse the JSON fixtures that the stub serves.
     */
    private fun arr(s: String) = Json.decodeFromString<JsonArray>(s)
    private fun obj(s: String) = Json.parseToJsonElement(s)

    /**
     * Default fixture: two live categories and three streams. The first stream has a padded name
     * and archive fields, the second has neither, and the third has no stream_id. The guide has
     * two back-to-back programmes on sport1 and one on news.
     */
    private val live = ProviderData(
        liveCategories = arr("""[{"category_id":"1","category_name":"Sports"},{"category_id":"2","category_name":"News"}]"""),
        liveStreams = arr(
            """[{"stream_id":101,"name":" Sport One ","category_id":"1","epg_channel_id":"sport1","tv_archive":1,"tv_archive_duration":"7"},
                {"stream_id":102,"name":"World News","category_id":"2"},{"name":"no id"}]""",
        ),
        xmltv = """<tv><programme channel="sport1" start="20260101200000 +0000" stop="20260101210000 +0000"><title>Match</title></programme>
            <programme channel="sport1" start="20260101210000 +0000" stop="20260101220000 +0000"><title>Studio</title></programme>
            <programme channel="news" start="20260101200000 +0000" stop="20260101203000 +0000"><title>News</title></programme></tv>""",
    )

    /**
     * The block runs inside runBlocking. Both use calls close the client and the stub even when an
     * assertion fails.
     */
    private fun withStub(data: ProviderData = live, block: suspend (ProviderStub, HttpClient) -> Unit) =
        ProviderStub("user", "pass", data).use { stub ->
            // As a host must: HttpTimeout makes the module's per-request limits count, and the cap
            // ends the TLS attempt on the plain-HTTP port quickly instead of after the server's idle timeout.
            HttpClient(CIO) { install(HttpTimeout) { requestTimeoutMillis = 3_000 } }.use { http -> runBlocking { block(stub, http) } }
        }

    /**
     * Defaults to the stub's real password and base URL, so a test overrides only what it checks.
     */
    private fun client(stub: ProviderStub, http: HttpClient, pass: String = "pass", server: String = stub.base) =
        XtreamClient(http, XtreamCredentials(server, "user", pass))

    @Test
    fun `log-in reads the standing and refuses a wrong password or an inactive account`() = withStub { stub, http ->
        val account = client(stub, http).authenticate()
        assertEquals(XtreamAccountStatus.Active, account.status)
        assertEquals(listOf("m3u8", "ts"), account.allowedOutputFormats)
        assertEquals("UTC", account.serverTimezone)
        assertFailsWith<XtreamException.InvalidLogin> { client(stub, http, pass = "wrong").authenticate() }
        // Changing the stub's status to "Expired" makes login fail, and the exception carries the
        // parsed status.
        stub.status = "Expired"
        val inactive = assertFailsWith<XtreamException.AccountNotActive> { client(stub, http).authenticate() }
        assertEquals(XtreamAccountStatus.Expired, inactive.status)
    }

    @Test
    fun `bodies starting with a UTF-8 byte-order mark still parse`() = withStub { stub, http ->
        stub.bom = true
        val c = client(stub, http)
        assertEquals(XtreamAccountStatus.Active, c.authenticate().status)
        assertEquals(listOf("Sports", "News"), c.liveCategories().map { it.name })
        // The stream without a stream_id is dropped, leaving only 101 and 102.
        assertEquals(listOf(101L, 102L), c.liveStreams().map { it.streamId })
    }

    @Test
    fun `channel list falls back from https to http and streams carry their category`() = withStub { stub, http ->
        val list = loadChannelList(http, XtreamCredentials(stub.base.replace("http://", "https://"), "user", "pass"))
        assertEquals(stub.base, list.movedTo?.server)
        val sport = list.streams.first()
        // Names are trimmed of surrounding spaces, and the entry without an id is absent here as
        // well.
        assertEquals(listOf("Sport One", "World News"), list.streams.map { it.name })
        // The archive duration "7" comes as a string and is read as 7 days. A stream without one
        // gets 0.
        assertEquals(7, sport.tvArchiveDays)
        assertEquals(0, list.streams[1].tvArchiveDays)
        assertEquals(listOf(102L), client(stub, http).liveStreams("2").map { it.streamId })
        // The category filter is sent as a category_id query parameter of the get_live_streams
        // request.
        assertTrue(stub.requests.any { it.contains("action=get_live_streams") && it.contains("category_id=2") })
        // A rejected login is final: no retry, no fallback, and the user is told why.
        val refused = assertFailsWith<ChannelListException> {
            // A retryAfter of zero removes any wait, so the refusal comes straight back.
            loadChannelList(http, XtreamCredentials(stub.base, "user", "wrong"), retryAfter = 0.seconds)
        }
        // The exception message is the localized login-rejected text.
        assertEquals(Messages.text(Message.LOGIN_REJECTED), refused.message)
    }

    @Test
    fun `on-demand catalogue lists movies and series and reads both episode shapes`() = withStub(
        ProviderData(
            vodCategories = arr("""[{"category_id":"5","category_name":" Films "}]"""),
            vodStreams = arr(
                """[{"stream_id":11,"name":"Heat (1995)","category_id":"5","rating_5based":"4.2","container_extension":"MKV"},
                    {"stream_id":12,"name":"Other","category_id":"6","container_extension":""}]""",
            ),
            series = arr("""[{"series_id":7,"name":"Harbor","category_id":"9","releaseDate":"2019-03-01"}]"""),
            vodInfo = mapOf("11" to obj("""{"info":{"plot":"Heist","duration":"02:50:00"},"movie_data":{"container_extension":"mkv"}}""")),
            seriesInfo = mapOf<String, JsonElement>(
                "7" to obj(
                    """{"info":{"plot":"Port life"},"seasons":[{"season_number":1,"name":"First"}],
                        "episodes":{"1":[{"id":"702","episode_num":2,"title":"Harbor S01E02 - Storm"},{"id":"701","episode_num":1}]}}""",
                ),
                "8" to obj("""{"info":{},"episodes":[[{"id":"801","episode_num":1}],[{"id":"811","episode_num":1,"season":3}]]}"""),
            ),
        ),
    ) { stub, http ->
        val c = client(stub, http)
        assertEquals("Films", c.movieCategories().single().name)
        val heat = c.movies("5").single()
        // The year in parentheses is split off the title, and the five-point rating 4.2 becomes
        // 8.4, twice its value.
        assertEquals(Triple("Heat", 1995, 8.4), Triple(heat.title.name, heat.title.year, heat.rating))
        // The container extension "MKV" is lower-cased.
        assertEquals("mkv", heat.container)
        assertEquals("mp4", c.movies("6").single().container, "an empty extension means mp4")
        // The show's year is read from its releaseDate.
        assertEquals(2019, c.shows().single().title.year)
        val details = assertNotNull(c.movieDetails(11))
        // The duration "02:50:00" is 2 × 60 + 50 = 170 minutes.
        assertEquals(170.minutes, details.duration)
        val byMap = assertNotNull(c.showDetails(7))
        assertEquals("First", byMap.seasons.single().name)
        // In the map shape, episodes come back ordered by episode_num, so 701 comes first even
        // though it is listed second. A missing title becomes "Episode 1", and "Storm" is what
        // remains of the title after the show-and-code prefix.
        assertEquals(listOf("Episode 1", "Storm"), byMap.episodes.map { it.title })
        val byList = assertNotNull(c.showDetails(8))
        // In the list shape, the first inner list becomes season 1. The second sits at position 2
        // but carries "season":3, and that explicit field wins.
        assertEquals(listOf("S1 E1", "S3 E1"), byList.episodes.map { it.code })
    }

    @Test
    fun `timeshift rounds a partial minute up and playback URLs encode the credentials`() {
        // The client sits on an already closed HttpClient, so building these URLs uses no network.
        // The user name holds a space and the password a non-ASCII letter, so the URLs must
        // percent-encode them.
        val c = XtreamClient(HttpClient(CIO).also { it.close() }, XtreamCredentials("http://h:8080", "us er", "pä"))
        val start = Instant.parse("2026-03-07T09:05:00Z")
        val berlin = TimeZone.of("Europe/Berlin")
        // 09:05 UTC is 10:05 in that zone in March, one hour ahead. The 30 seconds round up to 1
        // minute, so the path carries 1 and "2026-03-07:10-05".
        assertEquals("http://h:8080/timeshift/us%20er/p%C3%A4/1/2026-03-07:10-05/5.ts", c.timeshiftUrl(5, start, 30.seconds, berlin))
        // 90 seconds round up to 2 minutes. In UTC the start stays 09-05.
        assertTrue(c.timeshiftUrl(5, start, 90.seconds, TimeZone.UTC).endsWith("/2/2026-03-07:09-05/5.ts"))
        assertEquals("http://h:8080/live/us%20er/p%C3%A4/5.ts", c.liveStreamUrl(5))
        // The extension " MKV " is trimmed and lower-cased to ".mkv".
        assertEquals("http://h:8080/movie/us%20er/p%C3%A4/11.mkv", c.movieUrl(11, " MKV "))
        assertEquals("http://h:8080/xmltv.php?username=us%20er&password=p%C3%A4", c.xmltvUrl())
    }

    @Test
    fun `a gzipped provider guide parses, and the index answers windows and shifts`() = withStub { stub, http ->
        stub.gzipGuide = true
        val guide = client(stub, http).guide(XmltvParser())
        assertEquals(3, guide.programmeCount)
        val eight = Instant.parse("2026-01-01T20:00:00Z")
        // The window is half-open: a programme starting at its end is not in it.
        assertEquals(listOf("Match"), guide.programmes("sport1", eight + 30.minutes, eight + 1.hours).map { it.title })
        val shifted = guide.shifted(GuideShift(60, mapOf("news" to -60)))
        // The global 60-minute shift moves sport1's first programme from 20:00 to 21:00.
        assertEquals(eight + 1.hours, shifted.programmes("sport1").first().start)
        // news keeps its 20:00 start, so its −60 entry cancels the global 60 minutes rather than
        // replacing them, which would have given 19:00.
        assertEquals(eight, shifted.programmes("news").single().start)
        // fetchGuide can read the gzipped file straight from a URL, with no client involved.
        assertEquals(3, fetchGuide(http, "${stub.base}/guide.xml.gz", XmltvParser()).programmeCount)
        val missing = assertFailsWith<XtreamException.Http> { fetchGuide(http, "${stub.base}/none.xml", XmltvParser()) }
        // A missing guide file surfaces as an HTTP exception with the 404 code.
        assertEquals(404, missing.code)
    }
}
