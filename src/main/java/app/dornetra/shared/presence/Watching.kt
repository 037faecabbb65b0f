package app.dornetra.shared.presence

/**
 * What is on the screen right now, as handed to [Presence.show].
 */
data class Watching(
    val game: String,
    val league: String,
    val since: Long,
)
