/*
 * Outcome of a seat request: Taken carries the seat won, while Full carries the cap, held seats,
 * freeElsewhere and canBump.
 */
package app.dornetra.shared.api

/** The sealed result of [DornetraApi.takeSeat] and [DornetraApi.takeRecordingSeat]. */
sealed interface SeatResult {
    data class Taken(val seat: Seat) : SeatResult
    data class Full(
        val maxConnections: Int,
        val seats: List<Seat>,
        val freeElsewhere: List<String>,
        val canBump: Boolean,
    ) : SeatResult
}
