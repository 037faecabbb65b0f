package app.dornetra.shared.model

/**
 * A team's colours as ints; [secondary] is optional.
 */
data class TeamColours(
    val primary: Int,
    val secondary: Int?,
)
