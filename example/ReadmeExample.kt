/*
 * The README's example: a caller of the module that loads a playlist from the local provider
 * stand-in (stubs/provider), reads its guide and prints the channels that carry a demo game.
 * Run with: mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=example.ReadmeExampleKt
 */
package example

import app.dornetra.shared.demo.DemoData
import app.dornetra.shared.epg.XmltvParser
import app.dornetra.shared.match.GameChannelMatcher
import app.dornetra.shared.playlist.PlaylistSource
import app.dornetra.shared.storage.PlaylistKind
import app.dornetra.shared.storage.StoredPlaylist
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import stubs.provider.ProviderData
import stubs.provider.ProviderStub
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

/**
 * Formats an instant as XMLTV time with a fixed UTC offset. The Kotlin Instant passes through its
 * whole epoch seconds, so any fraction of a second is dropped.
 */
private fun xmltvTime(t: Instant) =
    java.time.format.DateTimeFormatter.ofPattern("yyyyMMddHHmmss +0000")
        .format(java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochSecond(t.epochSeconds), java.time.ZoneOffset.UTC))

fun main() = runBlocking {
    // first throws NoSuchElementException if the demo schedule built for the current time has no
    // event with this id.
    val game = DemoData.schedule(Clock.System.now()).first { it.id == "demo-e1" }
    // Builds one programme element that runs from ten minutes before the game's start to 110
    // minutes after it, so the guide window covers the start. The channel and title go into the
    // XML unescaped.
    val programme = { channel: String, title: String ->
        """<programme channel="$channel" start="${xmltvTime(game.start - 10.minutes)}" stop="${xmltvTime(game.start + 110.minutes)}"><title>$title</title></programme>"""
    }
    // The stub serves two categories and three streams. Each stream's epg_channel_id ties it to
    // one programme in the xmltv text. Only the sport1 programme's title carries the game's name;
    // the coastal one names a league and two teams in its own words, and the news one is a news
    // show.
    val data = ProviderData(
        liveCategories = Json.decodeFromString<JsonArray>("""[{"category_id":"1","category_name":"Sports"},{"category_id":"2","category_name":"News"}]"""),
        liveStreams = Json.decodeFromString<JsonArray>(
            """[{"stream_id":101,"name":"Sport One HD","category_id":"1","epg_channel_id":"sport1"},
                {"stream_id":102,"name":"Coastal League TV","category_id":"1","epg_channel_id":"coastal"},
                {"stream_id":103,"name":"World News","category_id":"2","epg_channel_id":"news"}]""",
        ),
        xmltv = "<tv>" + programme("sport1", "Live: ${game.name}") + programme("coastal", "Coastal League: Harbor City FC v Northgate United") +
            programme("news", "World News Tonight") + "</tv>",
    )
    // use closes the HTTP client first and then the stub when the block ends, even if loading or
    // matching throws.
    ProviderStub("demo", "secret", data).use { provider ->
        HttpClient(CIO).use { http ->
            val now = Clock.System.now().toEpochMilliseconds()
            // The playlist points at the stub's base address with the same two login strings the
            // stub was created with, and is marked as an Xtream playlist.
            val playlist = StoredPlaylist("p1", "Demo provider", provider.base, "demo", "secret", now, now, kind = PlaylistKind.Xtream)
            val source = PlaylistSource.of(http, playlist)
            val channels = source.load().channels
            val guide = source.guide(XmltvParser())
            println("${game.name} (${game.league.name}), ${channels.size} channels loaded:")
            for (m in GameChannelMatcher(channels, guide).match(game)) {
                // A match that carries no programme is printed as matched by name instead of with
                // a title.
                println("  ${m.channel.name} [${m.channel.group}] score ${m.score}: ${m.programme?.title ?: "(matched by name)"}")
            }
        }
    }
}
