/*
 * Gathers everything the follow editor displays into one immutable value: the loaded follows and
 * their optional limit, the search field with its results and in-flight markers, and a browse tree
 * of leagues, teams per league and players per team that fills in as fetches finish. Each update
 * builds the next state from the last with the data-class copy. For any id, the map fields
 * together with the loading and failed sets tell apart four cases: not fetched, fetching, failed
 * and truly empty.
 */
package app.dornetra.shared.follows

import app.dornetra.shared.api.SearchResult
import app.dornetra.shared.model.Follow
import app.dornetra.shared.model.FollowKind

/**
 * Everything the in-app follow editor shows, in one value. A new state is
 * derived from the previous one with [copy].
 */
data class FollowEditorState(
    /** Every id this device currently follows — league/team/player. */
    val follows: List<Follow> = emptyList(),
    /** False until the follows have been loaded. */
    val followsLoaded: Boolean = false,
    /** The follow-count limit — null until loaded, and null whenever no
     *  limit applies. */
    val followLimit: Int? = null,

    /** The search field's current text. */
    val query: String = "",
    /** Search results for [query]. */
    val results: List<SearchResult> = emptyList(),
    /** True while a search is in flight, so an empty result list doesn't
     *  read as "nothing found" yet. */
    val searching: Boolean = false,
    /** Ids whose follow/unfollow action hasn't been confirmed yet. */
    val pending: Set<String> = emptySet(),
    /** Set when a follow add was refused because the follow-count limit is
     *  reached. */
    val planLimitMessage: String? = null,
    val errorMessage: String? = null,

    /** The full league set. Null until fetched; an empty list means there
     *  genuinely are no leagues. */
    val leagues: List<SearchResult>? = null,
    /** Teams keyed by league id. Absent means not fetched yet. */
    val teams: Map<String, List<SearchResult>> = emptyMap(),
    /** Players keyed by team id. Absent means not fetched yet. */
    val players: Map<String, List<SearchResult>> = emptyMap(),
    /** Ids whose teams/players are being fetched right now. */
    val loading: Set<String> = emptySet(),
    /** Ids whose last fetch failed, as opposed to a genuinely empty set
     *  (stored as an empty list in [teams]/[players]). */
    val failed: Set<String> = emptySet(),
) {
    /**
     * Matches on id alone and ignores kind, so an empty follow list gives false.
     */
    fun isFollowed(id: String): Boolean = follows.any { it.id == id }

    /** The ids this device follows of [kind] — see [follows]. */
    fun followed(kind: FollowKind): List<String> = follows.filter { it.kind == kind }.map { it.id }

    /**
     * Has no members; it only gives extension functions a FollowEditorState.Companion receiver.
     */
    companion object
}
