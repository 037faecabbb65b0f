/*
 * Checks the line-by-line M3U reader: header guide URLs, EXTINF attributes and titles, EXTGRP
 * groups, and which entries are dropped.
 */
package app.dornetra.shared.playlist

import kotlin.test.Test
import kotlin.test.assertEquals

class M3uParserTest {
    /**
     * Feeds each line to line in order and calls result once all lines are in.
     */
    private fun parse(text: String) = M3uParser().apply { text.lines().forEach(::line) }.result()

    @Test
    fun `reads live channels, header guides and groups, and skips on-demand lines`() {
        val playlist = parse(
            """
            #EXTM3U url-tvg="http://a/guide.xml, http://b/guide.xml.gz"
            #EXTINF:-1 tvg-id="one.uk" tvg-name="One" group-title="Sport, UK",Sky Sports, One
            http://host/live/u/p/1.ts
            #EXTINF:-1 tvg-id="two.uk"
            #EXTGRP:News
            http://host/live/u/p/2.ts
            #EXTINF:-1 group-title="Films",A Film
            http://host/movie/u/p/9.mp4
            """.trimIndent()
        )
        // The url-tvg value is split at the comma, and each URL is trimmed.
        assertEquals(listOf("http://a/guide.xml", "http://b/guide.xml.gz"), playlist.guideUrls)
        // skipped is 1, even though both the nameless two.uk entry and the /movie/ link are
        // missing from entries.
        assertEquals(1, playlist.skipped)
        // The comma inside the quoted group-title does not end the attributes. The title is all
        // the text after the comma that follows them, including its own comma.
        assertEquals(listOf("Sky Sports, One"), playlist.entries.map { it.name })
        assertEquals("Sport, UK", playlist.entries[0].group)
        assertEquals("one.uk", playlist.entries[0].tvgId)
    }

    @Test
    fun `an entry with neither title nor tvg-name is dropped, and its group is taken from EXTGRP`() {
        // tvg-name serves as the name when there is no title. The last entry has an empty title
        // and no tvg-name.
        val playlist = parse("#EXTM3U\n#EXTINF:-1 tvg-name=\"Two\"\n#EXTGRP:News\nhttp://h/2.ts\n#EXTINF:-1,\nhttp://h/3.ts")
        assertEquals(listOf("Two" to "News"), playlist.entries.map { it.name to it.group })
    }
}
