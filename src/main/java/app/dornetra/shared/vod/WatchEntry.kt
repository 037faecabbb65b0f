/*
 * Holds the saved playback state of one title in serializable form and derives typed views from
 * its millisecond fields on each read. The resume point comes from WatchProgress.resumePoint, and
 * keyOf builds the composite identity.
 */
package app.dornetra.shared.vod

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.serialization.Serializable

/** One watched title, keyed by playlist, kind and item id. */
@Serializable
public data class WatchEntry(
    val playlist: String,
    val kind: VodKind,
    val itemId: String,
    val container: String,
    val title: String,
    val subtitle: String? = null,
    val posterUrl: String? = null,
    /** The series this entry belongs to, if any. */
    val showId: Long? = null,
    private val season: Int? = null,
    private val episode: Int? = null,
    val positionMs: Long = 0L,
    val lengthMs: Long? = null,
    val updatedAtMs: Long = 0L,
    val finished: Boolean = false,
    val upNext: Boolean = false,
) {
    /**
     * Entries agreeing on playlist, kind and itemId share a key whatever their progress fields
     * hold.
     */
    val key: String get() = keyOf(playlist, kind, itemId)

    val position: Duration get() = positionMs.milliseconds

    val length: Duration? get() = lengthMs?.milliseconds

    /** 0‥1 position in the title; 0 when the length is unknown or not positive. */
    val fraction: Float
        get() {
            val len = lengthMs ?: return 0f
            if (len <= 0L) return 0f
            // For example, 30000 of 120000 ms gives 0.25, and a position past the length clamps to
            // 1.
            return (positionMs.toFloat() / len).coerceIn(0f, 1f)
        }

    /** Where to resume, as decided by [WatchProgress.resumePoint]. */
    val resumeAt: Duration? get() = WatchProgress.resumePoint(position, length, finished)

    public companion object {
        // Uses the enum name, so playlist "p1" and item "42" give "p1|", the kind's name, then
        // "|42".
        public fun keyOf(playlist: String, kind: VodKind, itemId: String): String =
            "$playlist|${kind.name}|$itemId"
    }
}
