package app.dornetra.shared.api

/**
 * What changes about a profile, and what stays the same.
 *
 * Every field defaults to leaving the current value alone.
 */
data class ProfileChange(
    /** Null leaves it. */
    val name: String? = null,
    val handle: String? = null,
    /** Null keeps the current colour. */
    val colour: Int? = null,
    val pin: PinChange = PinChange.Keep,
    /** Null leaves them alone. */
    val playlists: PlaylistAccess? = null,
)
