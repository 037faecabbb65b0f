/*
 * Holds one guide entry with its channel id, its time span, its text fields and two flags.
 */
package app.dornetra.shared.epg

import kotlin.time.Instant

/**
 * The overlap test is strict at both ends, so a programme that stops exactly at from does not
 * overlap.
 */
public data class Programme(
    val channelId: String,
    val start: Instant,
    val stop: Instant,
    val title: String,
    val subTitle: String?,
    val description: String?,
    val categories: List<String>,
    val previouslyShown: Boolean,
    val live: Boolean,
) {
    /** True if this programme overlaps the half-open window `[from, to)`. */
    public fun overlaps(from: Instant, to: Instant): Boolean = start < to && stop > from
}
