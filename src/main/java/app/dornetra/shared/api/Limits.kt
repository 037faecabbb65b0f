package app.dornetra.shared.api

/** Account limits reported by the backend. */
data class Limits(
    /** Playlists an account may add. */
    val playlists: Int?,
    /** Follows an account may hold. */
    val follows: Int?,
    /** Devices that may be linked to the account at once. */
    private val devices: Int,
    /** Profiles an account may create. */
    val profiles: Int,
)
