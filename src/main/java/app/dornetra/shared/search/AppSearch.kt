/*
 * Runs a two-stage search and publishes each stage through one StateFlow. A call first records the
 * typed query, filters locally known events and shows those games with loading set. It then runs
 * the entity search and the server game search at the same time. Their results are merged with the
 * local games and split by follow kind into teams, players and leagues. Each state write is
 * skipped once a later call has replaced the query, so overlapping calls may finish in any order.
 */
package app.dornetra.shared.search

import app.dornetra.shared.api.ApiException
import app.dornetra.shared.api.DornetraApi
import app.dornetra.shared.api.UnauthorizedException
import app.dornetra.shared.model.FollowKind
import app.dornetra.shared.model.SportsEvent
import app.dornetra.shared.text.TextNormalizer
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * One global search across games, teams, players and leagues. Local game hits
 * paint instantly (already-known events); the server pass adds games and
 * sources the teams/players/leagues. A failing server pass degrades
 * gracefully: the local results stand and a calm note explains the gap.
 * `query`/`submitted` name the typed and the last-run query so a stale render
 * never paints under a newer keystroke.
 */
class AppSearch(
    private val api: DornetraApi,
    private val known: () -> List<SportsEvent>,
    private val clock: Clock,
) {
    private val _state = MutableStateFlow(SearchState())
    val state: StateFlow<SearchState> = _state.asStateFlow()
    /**
     * Cleared only by a 404 from game search and never set back, so later searches skip that
     * request and count it as an empty success, not a failure.
     */
    private var serverGames = true

    suspend fun search(query: String) {
        _state.update { it.copy(query = query) }
        val q = query.trim()
        // Queries shorter than two characters after trimming and normalizing never reach the
        // network; the state keeps the raw query but drops results and any error.
        if (TextNormalizer.normalize(q).length < 2) {
            // Only wipe when the state still shows this query: a newer
            // keystroke's query must not be clobbered.
            _state.update {
                // The comparison uses the untrimmed query, so "ab" and "ab " count as different
                // queries here.
                if (it.query != query) it
                else it.copy(results = SearchResults(), submitted = "", loading = false, error = null)
            }
            return
        }
        val now = clock.now()
        val local = GameSearch.filter(known(), q, now)
        // Stale-render guard: every transition below re-checks that the state
        // still shows the query THIS search ran for. A slow finishing pass
        // must never paint under a newer keystroke's query.
        _state.update { if (it.query != query) it else it.copy(results = it.results.copy(games = GameSearch.merge(local, emptyList(), now)), loading = true) }

        // Both requests run as children of one scope, so an exception escaping either one cancels
        // the other and leaves search; any other failure becomes null and marks the pass as
        // failed.
        val (entities, games) = coroutineScope {
            val e = async {
                try {
                    api.search(q)
                } catch (err: CancellationException) {
                    throw err
                } catch (err: UnauthorizedException) {
                    throw err
                } catch (err: Exception) {
                    null
                }
            }
            val g = async {
                if (!serverGames) emptyList() else try {
                    api.searchGames(q)
                } catch (err: CancellationException) {
                    throw err
                } catch (err: UnauthorizedException) {
                    throw err
                } catch (err: ApiException) {
                    // A 404 means the server has no game search; stop asking for it.
                    if (err.status == 404) {
                        serverGames = false
                        emptyList()
                    } else {
                        null
                    }
                } catch (err: Exception) {
                    null
                }
            }
            e.await() to g.await()
        }
        // The error note shows only when a pass failed and nothing was found at all: if entity
        // search fails but the server returns three games, those games show and error stays null.
        val failed = entities == null || games == null
        val merged = GameSearch.merge(local, games ?: emptyList(), now)
        val e = entities ?: emptyList()
        val full = SearchResults(
            games = merged,
            teams = e.filter { it.kind == FollowKind.Team },
            players = e.filter { it.kind == FollowKind.Player },
            leagues = e.filter { it.kind == FollowKind.League }
        )
        _state.update {
            if (it.query != query) it
            else it.copy(
                results = full,
                submitted = query,
                loading = false,
                error = if (failed && full.isEmpty) "Search isn't working right now. Check your connection and try again." else null
            )
        }
    }

    companion object
}
