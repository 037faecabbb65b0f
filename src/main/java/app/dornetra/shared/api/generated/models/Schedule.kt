/*
 * Pairs the sports event list with its updatedAt Instant, and both JSON keys are required to
 * decode.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant

@Serializable

data class Schedule (
    @SerialName(value = "events") val events: List<SportsEvent>,
    @SerialName(value = "updatedAt") val updatedAt: Instant,
)
