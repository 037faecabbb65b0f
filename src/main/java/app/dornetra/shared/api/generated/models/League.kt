/*
 * Serializable league record holding an id, a name, its Sport and a list of aliases.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
public data class League(
    val id: String,
    val name: String,
    val sport: Sport,
    val aliases: List<String>,
)
