/*
 * Serializable page of sync changes plus a cursor and hasMore flag; missing profiles or library
 * decode as null.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class SyncChanges(
    val cursor: String,
    val hasMore: Boolean,
    val playlists: List<Playlist>,
    val follows: List<Follow>,
    val settings: Settings?,
    val profiles: List<Profile>? = null,
    val library: List<LibraryDoc>? = null,
)
