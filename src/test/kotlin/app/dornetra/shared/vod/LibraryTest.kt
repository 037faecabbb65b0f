/*
 * Tests Library.search and up-next picking. Search is checked for word-prefix matching, ranking,
 * case, limit and blank queries. Up-next picking uses a two-season show whose watch history is
 * given as a lookup lambda from episode to entry; the pair it returns holds the episode and
 * whether to resume it. nextEpisode is checked at the end of the show.
 */
package app.dornetra.shared.vod

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.minutes

class LibraryTest {
    /**
     * Only the id and the title vary between test movies.
     */
    private fun movie(id: Long, name: String) = Movie(id, name, "1", null, null, null, "mp4")

    @Test
    fun `search keeps titles whose words the query prefixes and ranks whole-title matches first`() {
        val movies = listOf(
            movie(1, "Knight of the Dark"),
            movie(2, "Darkest Knightfall"),
            movie(3, "The Dark Knight Rises"),
            movie(4, "Batman Begins"),
            movie(5, "EN - The Dark Knight (2008)"),
        )
        val found = Library.search(movies, "dark knight") { it.title }
        // The two titles holding "dark knight" as adjacent words rank first. "Darkest Knightfall"
        // matches only as prefixes of longer words, and the title without either word is left out.
        assertEquals(listOf(5L, 3L, 2L, 1L), found.map { it.id })
        // Matching ignores case, and the last word "kni" works as a prefix. The limit of 2 keeps
        // the two best-ranked titles.
        assertEquals(listOf(5L, 3L), Library.search(movies, "DARK kni", limit = 2) { it.title }.map { it.id })
        // A query of only spaces returns nothing rather than everything.
        assertEquals(emptyList(), Library.search(movies, "  ") { it.title })
    }

    @Test
    fun `up next resumes a started episode, moves past a finished one, else starts the show`() {
        // Every episode is 45 minutes long, so a position of 45 minutes is the full length.
        fun ep(id: String, season: Int, n: Int) = Episode(id, season, n, "E$n", null, 45.minutes, null, "mkv")
        val s1 = listOf(ep("a", 1, 1), ep("b", 1, 2))
        val s2 = listOf(ep("c", 2, 1))
        val show = ShowDetails(null, null, null, null, null, null, null, null,
            listOf(Season(1, "S1", null, s1), Season(2, "S2", null, s2)))
        // Each entry's position and length are given in minutes and stored in milliseconds. The at
        // value is the updatedAtMs used to find the latest entry.
        fun entry(id: String, atMin: Int, at: Long, finished: Boolean = false, upNext: Boolean = false) =
            WatchEntry("p", VodKind.Episode, id, "mkv", id, showId = 7, positionMs = atMin.minutes.inWholeMilliseconds,
                lengthMs = 45.minutes.inWholeMilliseconds, updatedAtMs = at, finished = finished, upNext = upNext)

        // With no history the first episode is picked, and false means it starts fresh.
        assertEquals(s1[0] to false, Library.upNext(show) { null })
        // Season 1 finished last: continue into season 2; an "up next" marker is not watch history.
        val done = mapOf("a" to entry("a", 45, 1, finished = true), "b" to entry("b", 45, 2, finished = true),
            "c" to entry("c", 0, 9, upNext = true))
        // Episode "c" has the newest stamp (9), but it is only an up-next marker. The latest real
        // entry is "b", finished, so the pick moves on to "c" and starts it fresh.
        assertEquals(s2[0] to false, Library.upNext(show) { done[it.id] })
        val started = mapOf("a" to entry("a", 45, 1, finished = true), "b" to entry("b", 10, 2))
        // "b" stopped at 10 of 45 minutes and is the latest entry, so it is resumed (true).
        assertEquals(s1[1] to true, Library.upNext(show) { started[it.id] })
        // The final episode finished: it stays the pick rather than running off the end.
        val last = mapOf("c" to entry("c", 45, 3, finished = true))
        // Only the final episode has history, and it is finished. Because there is no next
        // episode, "c" is returned again rather than nothing.
        assertEquals(s2[0] to false, Library.upNext(show) { last[it.id] })
        // The last episode of the last season has no next episode.
        assertEquals(null, Library.nextEpisode(show, s2[0]))
    }
}
