/*
 * Holds one movie's provider fields and derives its parsed title from the raw name when the object
 * is built.
 */
package app.dornetra.shared.vod

import kotlin.time.Instant

/**
 * One movie. The raw provider [rawName] is cleaned into a [title] exactly once here, so readers use the
 * typed fields instead of re-parsing a title string (see [VodTitle]).
 */
data class Movie(
    val id: Long,
    private val rawName: String,     // verbatim provider name
    val categoryId: String?,
    val posterUrl: String?,
    val rating: Double?,
    val added: Instant?,
    val container: String    // e.g. "mkv"/"mp4"
) {
    /**
     * This is evaluated in the constructor, so it runs once per instance; copy() builds a new
     * instance and parses again.
     */
    val title: VodTitle = VodTitle.parse(rawName)
}
