/*
 * Serializable sports entity with its kind, sport, aliases and optional colours; only badgeUrl has
 * a default value.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class SportsEntity(
    val id: String,
    val kind: EntityKind,
    val name: String,
    val detail: String,
    val sport: Sport,
    val aliases: List<String>,
    val colours: Colours?,
    val badgeUrl: String? = null,
)
