/*
 * Holds one channel's identity, optional guide and grouping metadata, archive depth, and the title
 * used for matching.
 */
package app.dornetra.shared.match

data class Channel(
    val id: String,
    val name: String,
    val epgChannelId: String? = null,
    val category: String? = null,
    val group: String? = null,
    // Number of archive days for this channel.
    val archiveDays: Int = 0,
    // Provider's own title; preferred over name for matching when present.
    val providerName: String? = null,
) {
    /**
     * Falls back to name only when providerName is null, and is recomputed on each access.
     */
    val matchName: String get() = providerName ?: name
}
