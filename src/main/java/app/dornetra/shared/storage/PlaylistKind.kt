/*
 * Enumerates the two playlist kinds, each serialized under its own lowercase name.
 */
package app.dornetra.shared.storage

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Which flavour of playlist an entry is. */
@Serializable
enum class PlaylistKind {
    @SerialName("xtream") Xtream,
    @SerialName("m3u") M3u,
}
