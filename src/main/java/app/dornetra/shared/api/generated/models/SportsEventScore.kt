/*
 * Serializable pair of integer scores for the home and away sides.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class SportsEventScore(
    val home: Int,
    val away: Int,
)
