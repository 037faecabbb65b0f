/*
 * Wraps the required results array of a sports search reply as a list of SportsEntity.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable

data class SearchSports200Response(
    @SerialName(value = "results") val results: List<SportsEntity>,
)
