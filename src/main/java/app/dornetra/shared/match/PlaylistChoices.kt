/*
 * Bundles playlist selections, favourites, grouping and channel-naming settings into one
 * serializable value.
 */
package app.dornetra.shared.match

import kotlinx.serialization.Serializable

/**
 * Defaults let absent fields decode to empty collections, default settings and zero.
 */
@Serializable
data class PlaylistChoices(
    val events: Map<String, String> = emptyMap(),
    val teams: Map<String, String> = emptyMap(),
    val leagues: Map<String, String> = emptyMap(),
    val favourites: List<String> = emptyList(),
    val groups: GroupPrefs = GroupPrefs(),
    val custom: List<CustomGroup> = emptyList(),
    val naming: ChannelNaming = ChannelNaming(),
    val updatedAt: Long = 0,
)
