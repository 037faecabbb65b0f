package app.dornetra.shared.api

import app.dornetra.shared.storage.StoredPlaylist

/**
 * The outcome of uploading local playlists: the rows the server stored and why any
 * playlist was rejected.
 */
data class SyncPushResult(
    val stored: List<StoredPlaylist>,
    val rejected: Map<String, String>,
)
