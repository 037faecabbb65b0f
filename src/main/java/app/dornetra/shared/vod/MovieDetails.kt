package app.dornetra.shared.vod

import kotlin.time.Duration

/**
 * Per-movie detail metadata. Every field is optional, so nothing here may be
 * assumed present.
 */
data class MovieDetails(
    val plot: String?,
    val genre: String?,
    val cast: String?,
    val director: String?,
    val released: String?,
    val duration: Duration?,
    val backdropUrl: String?,
    val posterUrl: String?,
    val rating: Double?,
    /** The container format reported for this movie (e.g. "mkv"). */
    val container: String?,
)
