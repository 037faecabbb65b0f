package app.dornetra.shared.api

import app.dornetra.shared.model.FollowKind
import app.dornetra.shared.model.Sport
import app.dornetra.shared.model.TeamColours

/** A single search hit.
 * @param colours The team colours, or null when none were sent. */
data class SearchResult(
    val id: String,
    val kind: FollowKind,
    val name: String,
    val detail: String,
    val colours: TeamColours? = null,
    val sport: Sport = Sport.Other,
)
