/*
 * Drives a follow editor by funnelling every suspend call's result into one MutableStateFlow that
 * callers observe read-only through `state`. Each operation checks and claims its guard flag (the
 * pending follow ids, the loading browse keys, or the current query) in a single `update`, and
 * then calls the API. It folds the reply back in with another `update`, which can be dropped if
 * the guard shows the reply no longer applies. Mutation failures land in `errorMessage` or
 * `planLimitMessage`, and browse failures land in `failed`.
 */
package app.dornetra.shared.follows

import app.dornetra.shared.api.PlanLimitException
import app.dornetra.shared.api.SearchResult
import app.dornetra.shared.api.DornetraApi
import app.dornetra.shared.i18n.Message
import app.dornetra.shared.i18n.Messages
import app.dornetra.shared.model.FollowKind
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The follow-editing workflow as one state machine: loading the user's
 * follows, browsing leagues, teams and players, searching, and following or
 * unfollowing.
 *
 * It keeps consistent:
 *
 *  - the in-flight follow ids, so a rapid double-tap cannot send two requests
 *    for one add or remove;
 *  - the in-flight browse keys, so one catalogue cannot be fetched twice at
 *    once;
 *  - staleness: a search reply is applied only if the query it answers is
 *    still the current one.
 */
class FollowEditor(private val api: DornetraApi) {
    /**
     * Every change goes through `update`, so concurrent callers each transform the latest snapshot
     * rather than overwriting one another's fields.
     */
    private val _state = MutableStateFlow(FollowEditorState())
    val state: StateFlow<FollowEditorState> = _state.asStateFlow()

    /**
     * Whether any follow or unfollow succeeded this session. An editor that
     * was opened and dismissed, or whose every mutation failed, leaves this
     * false.
     */
    var changed = false
        private set

    suspend fun load() = attempt(Messages.text(Message.FOLLOWS_LOAD_FAILED)) {
        // `me()` and `follows()` run one after the other; a failure in either skips the state
        // write, so `followsLoaded` stays false and only `errorMessage` changes.
        val me = api.me()
        val follows = api.follows()
        // One `update` makes the follows, the limit and the loaded flag appear together, and it
        // also clears any earlier error.
        _state.update {
            it.copy(
                follows = follows,
                followsLoaded = true,
                followLimit = me.limits.follows,
                errorMessage = null,
            )
        }
    }

    /**
     * Fetch the league catalogue for the in-app browser, once per editor
     * session. A failure is recorded in `failed` rather than in the error
     * message, so a browse cannot clobber a mutation error.
     */
    suspend fun loadLeagues() = browse("leagues", { it.leagues != null }) {
        val leagues = api.leagues()
        _state.update { it.copy(leagues = leagues) }
    }

    /** Fetch one league's teams, once per session. */
    suspend fun loadTeams(leagueId: String) =
        browse(leagueId, { it.teams.containsKey(leagueId) }) {
            val teams = api.teams(leagueId)
            // Adds this league's entry to the map and keeps the entries already fetched for other
            // leagues.
            _state.update { it.copy(teams = it.teams + (leagueId to teams)) }
        }

    /** Fetch one team's players, once per session. */
    suspend fun loadPlayers(teamId: String) =
        browse(teamId, { it.players.containsKey(teamId) }) {
            val players = api.players(teamId)
            _state.update {
                it.copy(
                    players = it.players + (teamId to players),
                )
            }
        }

    // Guard-and-flag, then drop the flag in `finally` on every exit. The flag
    // clears on failure too — a failed load must not be latched forever.
    private suspend fun browse(key: String, loaded: (FollowEditorState) -> Boolean, fetch: suspend () -> Unit) {
        // The lambda sets `start`, and the code reads it after `update` returns to learn whether
        // this call claimed the key.
        var start = false
        _state.update {
            if (loaded(it) || key in it.loading) {
                it
            } else {
                start = true
                // Removing the key from `failed` lets a retry clear the failure marker left by an
                // earlier attempt.
                it.copy(loading = it.loading + key, failed = it.failed - key)
            }
        }
        // For example, if `loadTeams("x")` is already running, a second call finds "x" in
        // `loading` and returns without fetching.
        if (!start) return
        try {
            fetch()
        } catch (e: CancellationException) {
            // Cancellation propagates instead of being marked as a failure, and `finally` still
            // releases the key.
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(failed = it.failed + key) }
        } finally {
            _state.update { it.copy(loading = it.loading - key) }
        }
    }

    /**
     * Type-ahead over followable entities. The editor guards against a reply
     * for a query the field has since moved past, so a slow response cannot
     * repaint the list with results the user no longer wants.
     */
    suspend fun search(query: String, kind: FollowKind? = null) {
        // The query is stored before any request so that every reply can be checked against it
        // later.
        _state.update { it.copy(query = query) }
        // A blank query clears results without calling the API; an older reply that arrives
        // afterwards no longer matches and is ignored.
        if (query.isBlank()) {
            _state.update { it.copy(results = emptyList(), searching = false) }
            return
        }
        _state.update { it.copy(searching = true) }
        try {
            val results = api.search(query, kind)
            _state.update {
                // For example, the user types "ar" and then "ars", and the reply for "ar" arrives
                // last: it is dropped, and `searching` stays true until the "ars" reply lands.
                if (it.query != query) {
                    it // the query has changed since; this reply is stale
                } else {
                    it.copy(results = results, searching = false, errorMessage = null)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update {
                // The error is shown only if this query is still the one in the field.
                if (it.query == query) it.copy(searching = false, errorMessage = "Search isn't working right now") else it
            }
        }
    }

    /** Follow a search result, or unfollow it if it is already followed. */
    suspend fun toggle(result: SearchResult) {
        // The choice rests on the current snapshot; the pending guard inside `follow` and
        // `unfollow` stops duplicate requests when taps race.
        if (_state.value.isFollowed(result.id)) unfollow(result.id) else follow(result)
    }

    suspend fun follow(result: SearchResult) {
        if (!begin(result.id)) return
        try {
            val follow = api.follow(result.id, result.kind)
            // Set only after the API call returns without throwing.
            changed = true
            _state.update { state ->
                state.copy(
                    follows = state.follows.filter { it.id != follow.id } + follow,
                    planLimitMessage = null,
                    errorMessage = null,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: PlanLimitException) {
            // Plan-limit refusals are kept apart from the generic error message.
            _state.update { it.copy(planLimitMessage = e.message) }
        } catch (e: Exception) {
            _state.update { it.copy(errorMessage = Messages.text(Message.FOLLOW_FAILED, result.name)) }
        } finally {
            // Releasing the id in `finally` means a failed or cancelled request does not block
            // later taps on the same entity.
            end(result.id)
        }
    }

    suspend fun unfollow(id: String) {
        if (!begin(id)) return
        try {
            // If this throws, `follows` is left as it was and only the error message is set.
            api.unfollow(id)
            changed = true
            _state.update { state ->
                state.copy(
                    follows = state.follows.filterNot { it.id == id },
                    planLimitMessage = null,
                    errorMessage = null,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(errorMessage = Messages.text(Message.UNFOLLOW_FAILED_SHORT)) }
        } finally {
            end(id)
        }
    }

    /** Clear the plan-limit message and the last error. */
    fun dismissMessages() {
        _state.update { it.copy(planLimitMessage = null, errorMessage = null) }
    }

    /**
     * Returns true only when this call added the id to `pending`, and the caller must then call
     * `end` in `finally`.
     */
    private fun begin(id: String): Boolean {
        var started = false
        _state.update {
            if (id in it.pending) {
                it
            } else {
                started = true
                it.copy(pending = it.pending + id)
            }
        }
        return started
    }

    private fun end(id: String) {
        _state.update { it.copy(pending = it.pending - id) }
    }

    /**
     * Runs a block and turns any non-cancellation exception into `errorMessage = failure`; `load`
     * uses it.
     */
    private suspend fun attempt(failure: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(errorMessage = failure) }
        }
    }
}
