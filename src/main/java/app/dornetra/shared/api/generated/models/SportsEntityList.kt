/*
 * Serializable wrapper that carries a list of SportsEntity values under a results key.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class SportsEntityList(
    val results: List<SportsEntity>,
)
