package app.dornetra.shared.model

/**
 * Something the user follows: a league, a team, or a player.
 */
data class Follow(
    val id: String,
    val kind: FollowKind,
    val name: String,
    val colours: TeamColours? = null,
    val aliases: List<String> = emptyList(),
    val locked: Boolean = false,
)
