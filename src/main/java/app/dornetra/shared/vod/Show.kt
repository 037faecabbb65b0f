/*
 * Holds one catalog series and derives its display title once, at construction.
 */
package app.dornetra.shared.vod

import kotlin.time.Instant

/**
 * One series (TV show) in the on-demand catalog. The display [title] is parsed
 * from [rawName], taking [year] when the name carries none.
 */
data class Show(
    val id: Long,
    val rawName: String,
    val categoryId: String?,
    val posterUrl: String?,
    val plot: String?,
    val genre: String?,
    val rating: Double?,
    val updated: Instant?,
    val year: Int?,
) {
    val title: VodTitle = VodTitle.parse(rawName).let {
        // A year parsed from the name wins; the separate year field only fills a missing one.
        if (it.year == null && year != null) it.copy(year = year) else it
    }
}
