/*
 * Serializable seats-full error body holding a connection limit, seats, string entries and a bump
 * flag.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SeatsFull(
    private val error: Error,
    private val message: String,
    val maxConnections: Int,
    val seats: List<Seat>,
    val freeElsewhere: List<String>,
    val canBump: Boolean,
) {
    @Serializable
    enum class Error(private val value: String) {
        /**
         * Maps the JSON string seats_full to this constant.
         */
        @SerialName(value = "seats_full")
        SEATS_FULL("seats_full"),
    }
}
