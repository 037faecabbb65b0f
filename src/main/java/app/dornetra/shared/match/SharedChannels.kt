package app.dornetra.shared.match

import kotlinx.serialization.Serializable

/**
 * The shareable slice of the channel data: per-playlist channel choices plus the channel lock.
 */
@Serializable
data class SharedChannels(
    private val version: Int = 2,
    val playlists: Map<String, PlaylistChoices> = emptyMap(),
    val lockCode: String? = null,
    val lockUpdatedAt: Long = 0,
)
