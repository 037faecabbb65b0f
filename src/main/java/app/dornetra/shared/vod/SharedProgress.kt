package app.dornetra.shared.vod

import kotlinx.serialization.Serializable

/** Serializable payload of watch progress entries. */
@Serializable
data class SharedProgress(
    val entries: List<WatchEntry> = emptyList(),
    /** Tombstones for removed entries. */
    val removed: Map<String, Long> = emptyMap(),
)
