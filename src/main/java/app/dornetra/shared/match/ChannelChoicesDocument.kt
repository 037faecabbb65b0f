package app.dornetra.shared.match

import kotlinx.serialization.Serializable

/** The stored channel choices; every field has a default, so partial documents still load. */
@Serializable
internal data class ChannelChoicesDocument(
    val version: Int = 2,
    val playlists: Map<String, PlaylistChoices> = emptyMap(),
    val recent: Map<String, List<String>> = emptyMap(),
    val inUse: String? = null,
    val lockCode: String? = null,
    val lockUpdatedAt: Long = 0L,
    val dirty: Boolean = false,
    val remoteUpdatedAt: Long = 0L,
    /** The older format; see [LegacyChoices]. */
    val legacy: LegacyChoices = LegacyChoices(),
) {
    /** The playlist choices without the empty-key entry, together with the lock code. */
    fun shared(): SharedChannels = SharedChannels(
        playlists = playlists.filterKeys { it != "" },
        lockCode = lockCode,
        lockUpdatedAt = lockUpdatedAt,
    )
}
