package app.dornetra.shared.model

/**
 * The current or final score of an event, home first.
 */
data class Score(
    val home: Int,
    val away: Int,
)
