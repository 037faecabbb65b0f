/*
 * Serializable record of one saved provider, with derived flags, an Xtream credentials view and a
 * redacting toString.
 */
package app.dornetra.shared.storage

import app.dornetra.shared.xtream.XtreamCredentials
import kotlinx.serialization.Serializable

/**
 * A saved IPTV provider.
 *
 * server/username/password are credentials. Never log instances — [toString] redacts them.
 */
@Serializable
data class StoredPlaylist(
    val id: String,
    val name: String,
    val server: String,
    val username: String,
    val password: String,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long? = null, // null = active
    val locked: Boolean = false,
    val synced: Boolean = false,
    val kind: PlaylistKind = PlaylistKind.Xtream,
    val epgUrl: String? = null,
    val userAgent: String? = null,
    val guideOffsetMinutes: Int = 0,
) {
    /**
     * Counts as soft-deleted whenever deletedAt is non-null, whatever its value.
     */
    val isDeleted: Boolean get() = deletedAt != null
    val isM3u: Boolean get() = kind == PlaylistKind.M3u
    /**
     * Builds new credentials from the stored fields on each call, regardless of kind.
     */
    fun credentials() = XtreamCredentials(server, username, password)

    /**
     * Prints only id, kind, updatedAt and deletion state, so name, server, username and password
     * never appear.
     */
    override fun toString() =
        "StoredPlaylist(id=$id, kind=$kind, updatedAt=$updatedAt, deleted=$isDeleted, credentials=<redacted>)"
}
