package app.dornetra.shared.vod

import kotlinx.serialization.Serializable

/** The stored watch history; every field has a default, so partial documents still load. */
@Serializable
internal data class WatchDocument(
    val entries: List<WatchEntry> = emptyList(),
    /** Tombstones for removed entries: key → removal time. */
    val removed: Map<String, Long> = emptyMap(),
    val dirty: Boolean = false,
    val remoteUpdatedAt: Long = 0L,
    /** When the history was last offered to sync, for the push cooldown. */
    val offeredAt: Long = 0L,
) {
    /** The part that travels with sync. */
    fun shared(): SharedProgress = SharedProgress(entries, removed)
}
