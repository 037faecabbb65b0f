package app.dornetra.shared.api

import app.dornetra.shared.settings.AppSettings
import app.dornetra.shared.storage.StoredPlaylist
import app.dornetra.shared.sync.LibraryDoc

/**
 * One page of server changes: the cursor to store for next time, whether another page is
 * available, and the playlists, settings and library docs the server returned.
 */
data class SyncPage(
    val cursor: String,
    val hasMore: Boolean,
    val playlists: List<StoredPlaylist>,
    val settings: AppSettings?,
    val library: List<LibraryDoc>,
)
