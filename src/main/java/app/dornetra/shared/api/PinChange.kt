package app.dornetra.shared.api

/**
 * How a [ProfileChange] treats the profile's PIN.
 *
 * A sealed shape rather than `String?` carrying two meanings, because "leave the PIN
 * alone" and "remove the lock" would look identical when both are a `null`.
 */
sealed interface PinChange {
    /** Leave the PIN exactly as it is. The default. */
    data object Keep : PinChange

    /** Lock the profile, or change its PIN, with [pin]. */
    data class Set(val pin: String) : PinChange

    /** Unlock the profile. */
    data object Remove : PinChange
}
