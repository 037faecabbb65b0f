/*
 * Serializable team record as it appears among an event's participants: an id, a name, the other
 * names it goes by and optional colours.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class Team(
    val id: String,
    val name: String,
    val aliases: List<String>,
    val colours: Colours? = null,
)
