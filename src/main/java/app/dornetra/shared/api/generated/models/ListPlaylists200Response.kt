/*
 * Serializable wrapper whose single playlists property carries a list of Playlist values.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class ListPlaylists200Response(

    val playlists: List<Playlist>
)
