/*
 * A competition tied to one sport, which supplies an event's expected duration.
 */
package app.dornetra.shared.model

data class League(
    val id: String,
    val name: String,
    val sport: Sport,
    val aliases: List<String> = emptyList(),
)
