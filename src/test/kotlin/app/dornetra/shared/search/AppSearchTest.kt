/*
 * Tests AppSearch with a fake API and the demo schedule as known local events, reading the state
 * flow after each search call returns. The first test checks the game and team results and the
 * short-query cutoff. The second swaps in an API whose search calls fail, checking that local
 * matches still come back and that game search stops after a 404.
 */
package app.dornetra.shared.search

import app.dornetra.shared.api.ApiException
import app.dornetra.shared.api.DornetraApi
import app.dornetra.shared.api.FakeDornetraApi
import app.dornetra.shared.demo.DemoData
import app.dornetra.shared.model.FollowKind
import kotlinx.coroutines.runBlocking
import kotlin.test.*
import kotlin.time.Clock

class AppSearchTest {
    private val clock = Clock.System
    /**
     * A lambda, so each call builds the demo schedule against the current time.
     */
    private val known = { DemoData.schedule(clock.now()) }

    @Test
    fun searchFindsGamesAndDemoTeamsWithTheirDetail() = runBlocking<Unit> {
        val search = AppSearch(FakeDornetraApi(clock = clock), known, clock)
        // The state is read as soon as search returns, and loading is already false, so a finished
        // call leaves settled state.
        search.search("harbor v northgate")
        val state = search.state.value
        assertEquals("harbor v northgate", state.submitted)
        assertFalse(state.loading)
        assertEquals("demo-e1", state.results.games.first().id) // live first
        search.search("harbor")
        val team = search.state.value.results.top("harbor")!!
        assertEquals(FollowKind.Team to "Coastal League", team.kind to team.detail)
        // A one-letter query gives no results and leaves the submitted query empty, rather than
        // recording "a".
        search.search("a")
        assertTrue(search.state.value.results.isEmpty)
        assertEquals("", search.state.value.submitted)
    }

    @Test
    fun serverFailuresDegradeToLocalResults() = runBlocking<Unit> {
        var gameCalls = 0
        // Delegation keeps every fake behaviour except the two overridden searches.
        val api = object : DornetraApi by FakeDornetraApi(clock = clock) {
            // error throws IllegalStateException, a failure other than ApiException.
            override suspend fun search(query: String, kind: FollowKind?) = error("down")
            override suspend fun searchGames(query: String?, entityId: String?): Nothing {
                gameCalls++
                throw ApiException(404, "not_found", "No game search.")
            }
        }
        val search = AppSearch(api, known, clock)
        search.search("ridgeport")
        assertNull(search.state.value.error) // local games found
        assertTrue(search.state.value.results.games.isNotEmpty())
        search.search("zzzz")
        // Two searches ran, but searchGames was called once: after its 404, the second query did
        // not try game search again.
        assertEquals(1, gameCalls) // a 404 stops game search
        assertEquals("Search isn't working right now. Check your connection and try again.", search.state.value.error)
        // The known demo events give no game match for "vs".
        assertTrue(GameSearch.filter(known(), "vs", clock.now()).isEmpty())
    }
}
