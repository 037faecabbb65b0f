package app.dornetra.shared.vod

/**
 * Series-level metadata for one show plus its full tree of [seasons].
 * All fields other than [seasons] are optional.
 */
data class ShowDetails(
    val plot: String?,
    val genre: String?,
    val cast: String?,
    val director: String?,
    val released: String?,
    val backdropUrl: String?,
    val posterUrl: String?,
    val rating: Double?,
    val seasons: List<Season>,
) {
    /** All episodes across all seasons, in season order. */
    val episodes: List<Episode> get() = seasons.flatMap { it.episodes }
}
