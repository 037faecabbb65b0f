package app.dornetra.shared.model

/**
 * A team, with the other names it goes by in [aliases] and optional [colours].
 */
data class Team(
    val id: String,
    val name: String,
    val aliases: List<String> = emptyList(),
    val colours: TeamColours? = null,
)
