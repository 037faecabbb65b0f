package app.dornetra.shared.chat

/**
 * One reaction's running total in the live tally.
 */
data class ReactionBurst(
    val emoji: String,
    val count: Int,
    val mine: Boolean = false,
)
