package app.dornetra.shared.api

/** A seat in use. */
data class Seat(
    val id: String,
    val playlistId: String,
    val profileId: String,
    val profileName: String,
    val colour: Int,
    val deviceName: String,
    val title: String,
    val overLimit: Boolean = false,
    val tile: Int? = null,
    val recording: Boolean = false,
)
