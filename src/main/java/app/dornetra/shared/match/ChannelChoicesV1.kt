/*
 * Converts the stored v1 choices into a ChannelChoicesDocument. Each group's prefs are wrapped as
 * PlaylistChoices, the lock code is carried over with a numeric flag, and the association maps
 * with the favourites and recent lists go into a legacy block. Every field has an empty default,
 * so keys absent from serialized data decode as empty.
 */
package app.dornetra.shared.match

import kotlinx.serialization.Serializable

/** The v1 store shape: the association maps, favourites/recent, per-group
 *  prefs and the optional lock code. */
@Serializable
internal data class ChannelChoicesV1(
    private val events: Map<String, String> = emptyMap(),
    private val teams: Map<String, String> = emptyMap(),
    private val leagues: Map<String, String> = emptyMap(),
    private val favourites: List<String> = emptyList(),
    private val recent: List<String> = emptyList(),
    private val groups: Map<String, GroupPrefs> = emptyMap(),
    private val lockCode: String? = null,
) {
    /** The v1 -> v2 mapping. Each group's prefs become that group's
     *  `PlaylistChoices`; the association maps are kept in the `legacy` block. */
    fun upgraded(): ChannelChoicesDocument {
        // Every group starts at version 1L, keyed by the same group name.
        val byGroup = groups.mapValues { (_, g) ->
            PlaylistChoices(
                groups = g,
                updatedAt = 1L,
            )
        }
        // Any non-null lock code gives 1, null gives 0.
        val lockStamp = if (lockCode != null) 1L else 0L
        // A document with no groups but a lock code still counts as having groups.
        val hadGroups = groups.isNotEmpty() || lockCode != null
        // The legacy block receives the five v1 collections as they stand.
        return ChannelChoicesDocument(
            playlists = byGroup,
            lockCode = lockCode,
            lockUpdatedAt = lockStamp,
            dirty = hadGroups,
            legacy = LegacyChoices(
                events = events,
                teams = teams,
                leagues = leagues,
                favourites = favourites,
                recent = recent,
            ),
        )
    }
}
