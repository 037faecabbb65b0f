/*
 * Implements DornetraApi on the generated sports and sync clients, passing each response through
 * orThrow before mapping its payload to domain types with toFollow or toSearchResult.
 */
package app.dornetra.shared.api

import app.dornetra.shared.api.generated.apis.SportsApi
import app.dornetra.shared.api.generated.apis.SyncApi
import app.dornetra.shared.api.generated.models.FollowInput
import app.dornetra.shared.model.Follow
import app.dornetra.shared.model.FollowKind

// Overrides that follow and unfollow an item, search sports entities, and list leagues, teams and
// players through the generated APIs.
class HttpDornetraApi(
    private val sports: SportsApi,
    private val sync: SyncApi,
) : DornetraApi {

    override suspend fun follow(id: String, kind: FollowKind): Follow =
        sync.follow(FollowInput(id)).orThrow().toFollow()

    override suspend fun unfollow(id: String) {
        // A 404 response is treated as success
        val r = sync.unfollow(id)
        // The status check has to run before orThrow, so a 404 returns before orThrow sees it.
        if (r.status == 404) return
        r.orThrow()
    }

    override suspend fun search(query: String, kind: FollowKind?): List<SearchResult> {
        // A blank query such as "  " returns an empty list with no request; otherwise the trimmed
        // query is sent, and a null kind is passed as a null entityKind.
        if (query.isBlank()) return emptyList()
        return sports.searchSports(query = query.trim(), entityKind = kind?.toEntityKind()).orThrow()
            .results.map { it.toSearchResult() }
    }

    override suspend fun leagues(): List<SearchResult> =
        sports.listLeagues().orThrow().results.map { it.toSearchResult() }

    /**
     * Teams and players are listed under a parent id and mapped the same way as leagues.
     */
    override suspend fun teams(leagueId: String): List<SearchResult> =
        sports.listLeagueTeams(leagueId).orThrow().results.map { it.toSearchResult() }

    override suspend fun players(teamId: String): List<SearchResult> =
        sports.listTeamPlayers(teamId).orThrow().results.map { it.toSearchResult() }
}
