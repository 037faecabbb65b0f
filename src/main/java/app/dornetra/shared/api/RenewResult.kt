package app.dornetra.shared.api

/**
 * What the server found when this device renewed itself.
 *
 * The three outcomes need different responses, which is why this isn't a boolean.
 */
sealed interface RenewResult {
    /** The existing seat carries on. */
    data object Renewed : RenewResult

    /** The seat was taken over; [by] names who took it. */
    data class Bumped(val by: String) : RenewResult

    /** The session could not be renewed. */
    data object Expired : RenewResult
}
