/*
 * Groups one season's numbered episodes with its display name and optional poster.
 */
package app.dornetra.shared.vod

data class Season(
    val number: Int,
    val name: String,
    val posterUrl: String?,
    val episodes: List<Episode>,
)
