/*
 * Serializable model of one sports event: league, participating teams, start and optional end
 * time, status and score.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable
data class SportsEvent(
    val id: String,
    val league: League,
    val name: String,
    val participants: List<Team>,
    val start: Instant,
    val end: Instant?,
    val status: EventStatus,
    val score: SportsEventScore? = null,
    val followed: List<String>? = null,
)
