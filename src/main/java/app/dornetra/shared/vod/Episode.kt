package app.dornetra.shared.vod

import kotlin.time.Duration

/** One episode inside a season. [plot] may be absent. */
data class Episode(
    val id: String,
    val season: Int,
    val number: Int,
    val title: String,
    val plot: String?,
    val duration: Duration?,
    val stillUrl: String?,
    val container: String
) {
    /** Human code like `S1 E3`. */
    val code: String get() = "S${season} E${number}"
}
