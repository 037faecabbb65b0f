/*
 * Serializable payload for a sync push with four sections, each nullable and defaulting to null,
 * so decoding accepts input lacking any of them.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class SyncPush (
    val playlists: kotlin.collections.List<SyncPushPlaylistsInner>? = null,
    val follows: kotlin.collections.List<SyncPushFollowsInner>? = null,
    val settings: Settings? = null,
    val library: kotlin.collections.List<SyncPushLibraryInner>? = null
)
