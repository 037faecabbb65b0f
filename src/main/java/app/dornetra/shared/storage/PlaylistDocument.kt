package app.dornetra.shared.storage

import kotlinx.serialization.Serializable

/** The whole persisted library: every playlist plus the sync cursor. */
@Serializable
data class PlaylistDocument(
    private val version: Int = 1,
    val playlists: List<StoredPlaylist> = emptyList(),
    /** Opaque sync cursor (null by default). */
    val syncCursor: String? = null,
)
