/*
 * Holds one query's results grouped by kind. It counts them for a SearchFilter and picks one team,
 * league or player to pin at the top.
 */
package app.dornetra.shared.search

import app.dornetra.shared.api.SearchResult
import app.dornetra.shared.model.SportsEvent
import app.dornetra.shared.text.TextNormalizer

/**
 * Everything a search for one query returned.
 *
 * [games] are full [SportsEvent]s; [teams]/[players]/[leagues] are light [SearchResult]s.
 */
data class SearchResults(
    val games: List<SportsEvent> = emptyList(),
    val teams: List<SearchResult> = emptyList(),
    val players: List<SearchResult> = emptyList(),
    val leagues: List<SearchResult> = emptyList(),
) {
    val isEmpty: Boolean get() =
        games.isEmpty() && teams.isEmpty() && players.isEmpty() && leagues.isEmpty()

    /**
     * All adds up the four list sizes, so 2 games and 3 teams give 5.
     */
    fun count(filter: SearchFilter): Int = when (filter) {
        SearchFilter.All -> games.size + teams.size + players.size + leagues.size
        SearchFilter.Games -> games.size
        SearchFilter.Teams -> teams.size
        SearchFilter.Players -> players.size
        SearchFilter.Leagues -> leagues.size
    }

    /**
     * The first team, then league, then player whose normalized name or one of its words STARTS
     * with the query. Null below two query characters or when none does. Games never pin.
     */
    fun top(query: String): SearchResult? {
        val q = TextNormalizer.normalize(query)
        // A query that normalizes to fewer than two characters, such as "a", pins nothing.
        if (q.length < 2) return null
        // Teams are checked before leagues, and leagues before players, so a team that matches
        // wins over any earlier-listed league or player.
        return teams.firstOrNull { it.startsWithQuery(q) }
            ?: leagues.firstOrNull { it.startsWithQuery(q) }
            ?: players.firstOrNull { it.startsWithQuery(q) }
    }

    private fun SearchResult.startsWithQuery(q: String): Boolean {
        val n = TextNormalizer.normalize(name)
        // The whole-name check lets "red so" match "red sox", which no single word could. The
        // split on spaces lets "sox" match its second word.
        return n.startsWith(q) || n.split(' ').any { it.startsWith(q) }
    }
}
