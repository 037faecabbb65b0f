/*
 * Turns Xtream VOD JSON into the shared movie and show models: listing entries through movieOf and
 * showOf, detail responses through movieDetailsOf and showDetailsOf. Each builder reads fields
 * through the private getters at the bottom, which trim, reject placeholders, and try alternate
 * field names in order. showDetailsOf groups episodes by season from either of two shapes,
 * attaches season names and covers from `seasons`, and builds each episode through episodeOf. The
 * functions keep no state, so they can be called in any order.
 */
package app.dornetra.shared.xtream

import app.dornetra.shared.vod.Episode
import app.dornetra.shared.vod.Movie
import app.dornetra.shared.vod.MovieDetails
import app.dornetra.shared.vod.Season
import app.dornetra.shared.vod.Show
import app.dornetra.shared.vod.ShowDetails

import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.Instant

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

// ── JSON → models ────────────────────────────────────────────────────────────
//
// Parsing is deliberately tolerant.
//
// Xtream servers disagree about naming: the same field is `rating` in one panel and
// `rating_5based` in the next (on a 0–5 scale), `duration` in one and `duration_secs` in
// another, `cast` in one and `actors` in a third. Where a field has several names, each is
// tried in turn.
//
// And any field can come back as null, “N/A”, an empty string, or not exist at all. One
// malformed field must never cost us the whole title — so every getter defaults to null
// rather than throwing.

/** One movie from a VOD stream listing. */
fun movieOf(o: JsonObject): Movie? {
    // A listing entry without `stream_id` or `name` returns null and is skipped. A name of only
    // whitespace is trimmed to an empty string and kept.
    val id = o.long("stream_id") ?: return null
    val name = o.string("name")?.trim() ?: return null
    return Movie(
        id = id,
        rawName = name,
        categoryId = o.string("category_id"),
        posterUrl = o.url("stream_icon") ?: o.url("cover"),
        rating = o.rating(),
        added = o.long("added")?.takeIf { it > 0 }?.let { Instant.fromEpochSeconds(it) },
        // Defaults to mp4 when the panel gives no extension or an empty one.
        container = o.string("container_extension")?.trim()?.lowercase()?.ifEmpty { null } ?: "mp4",
    )
}

/**
 * One show, summary level.
 *
 * Seasons and episodes are not here; they come from [showDetailsOf].
 */
fun showOf(o: JsonObject): Show? {
    // Shows are keyed on `series_id` rather than `stream_id`. Unlike movies, the cover prefers
    // `cover` over `stream_icon`.
    val id = o.long("series_id") ?: return null
    val name = o.string("name")?.trim() ?: return null
    return Show(
        id = id,
        rawName = name,
        categoryId = o.string("category_id"),
        posterUrl = o.url("cover") ?: o.url("stream_icon"),
        plot = o.text("plot"),
        genre = o.text("genre"),
        rating = o.rating(),
        updated = o.long("last_modified")?.takeIf { it > 0 }?.let { Instant.fromEpochSeconds(it) },
        year = (o.text("releaseDate") ?: o.text("release_date") ?: o.text("year"))
            ?.let(::yearIn),
    )
}

/**
 * Everything about one movie.
 *
 * Null when there is no `info` block.
 */
fun movieDetailsOf(root: JsonElement): MovieDetails? {
    // A root that is an array or a primitive returns null, the same as a missing `info`.
    val o = root as? JsonObject ?: return null
    val info = o.obj("info") ?: return null
    // `movie_data` is optional. Without it the container extension stays null, with no mp4 default
    // as in movieOf.
    val data = o.obj("movie_data")

    return MovieDetails(
        plot = info.text("plot") ?: info.text("description"),
        genre = info.text("genre"),
        cast = info.text("cast") ?: info.text("actors"),
        director = info.text("director"),
        released = info.text("releasedate") ?: info.text("release_date") ?: info.text("releaseDate"),
        duration = info.durationField(),
        backdropUrl = info.backdrop(),
        posterUrl = info.url("movie_image") ?: info.url("cover_big"),
        rating = info.rating(),
        // The container extension is read from `movie_data`.
        container = data?.string("container_extension")?.trim()?.lowercase(),
    )
}

/**
 * A whole show.
 *
 * Episodes are listed in one of two ways:
 *
 * ```
 * "episodes": { "1": [ {episode}, … ], "2": […] }     keyed by season
 * "episodes": [ [ {episode}, … ], … ]                 a list of per-season groups
 * ```
 */
fun showDetailsOf(root: JsonElement): ShowDetails? {
    val o = root as? JsonObject ?: return null
    // A missing `info` becomes an empty object, so every show-level field reads null but the
    // seasons are still built.
    val info = o.obj("info") ?: JsonObject(emptyMap())

    // Episodes grouped by season key, wherever this shape put the season.
    val byKey: Map<String, List<JsonObject>> = when (val e = o["episodes"]) {
        is JsonObject -> e.mapValues { (_, v) -> v.objects() }
        is JsonArray -> e.mapIndexedNotNull { i, g ->
            // Season on the episode wins; failing that, position in the list becomes the
            // season number.
            val eps = g.objects()
            // The third group with no `season` on any episode gets key "3". If its episodes say
            // season 5, the key is "5". When two groups resolve to the same key, toMap keeps the
            // later one.
            val season = eps.firstNotNullOfOrNull { it.int("season") } ?: (i + 1)
            // Empty groups are dropped.
            if (eps.isEmpty()) null else season.toString() to eps
        }.toMap()
        else -> emptyMap()
    }

    // `seasons` only contributes season names and cover art.
    val meta: Map<Int, JsonObject> = (o["seasons"] ?: JsonArray(emptyList()))
        .objects()
        .mapNotNull { s -> s.int("season_number")?.let { it to s } }
        .toMap()

    // The episode-level `duration` strings are often missing; the series-level
    // `episode_run_time` (minutes) is then our best available approximation.
    val runTime = info.long("episode_run_time")?.takeIf { it > 0 }?.minutes

    // Key "2" gives season 2. A non-numeric key falls back to the first episode's `season`, and if
    // neither exists the season is dropped. The sort then puts season 0 after every numbered
    // season.
    val seasons = byKey
        .mapNotNull { (key, eps) ->
            val season = key.trim().toIntOrNull() ?: eps.firstNotNullOfOrNull { it.int("season") }
                ?: return@mapNotNull null
            // distinctBy keeps the first episode seen for each id, and the stable sort keeps
            // equal-numbered episodes in that order.
            val episodes = eps
                .mapNotNull { episodeOf(it, season, runTime) }
                .distinctBy { it.id }
                .sortedBy { it.number }
            // A season whose entries all lack an id or an episode number is dropped.
            if (episodes.isEmpty()) return@mapNotNull null

            // `meta` was built with toMap, so duplicate `season_number` entries leave the last
            // one.
            val m = meta[season]
            // A panel name that only repeats “Season N” is replaced by the canonical one.
            val name = m?.text("name")
                ?.takeIf { !it.equals("Season $season", ignoreCase = true) } ?: "Season $season"

            // The season cover prefers `cover_big` and falls back to `cover`. It is null when
            // `seasons` has no entry for this number.
            Season(number = season, name = name, posterUrl = m?.let { it.url("cover_big") ?: it.url("cover") }, episodes = episodes)
        }
        .sortedBy { if (it.number == 0) Int.MAX_VALUE else it.number }

    // Show-level fields come only from `info`. Cast has no `actors` fallback and plot has no
    // `description` fallback, unlike movieDetailsOf.
    return ShowDetails(
        plot = info.text("plot"),
        genre = info.text("genre"),
        cast = info.text("cast"),
        director = info.text("director"),
        released = info.text("releaseDate") ?: info.text("release_date"),
        backdropUrl = info.backdrop(),
        posterUrl = info.url("cover"),
        rating = info.rating(),
        seasons = seasons,
    )
}

/**
 * One entry of `episodes`; null without an id or an episode number.
 */
private fun episodeOf(o: JsonObject, season: Int, runTime: kotlin.time.Duration?): Episode? {
    // The id is kept as a string. An entry without one returns null and is left out of its season.
    val id = o.string("id") ?: return null
    val info = o.obj("info")

    // `episode_num` is tried before `episode`. Without either, the entry returns null.
    val number = o.int("episode_num") ?: o.int("episode") ?: return null
    // "Show S01E02 - Pilot" becomes "Pilot". Blank titles later fall back to "Episode N".
    val title = o.text("title")?.let(::episodeTitle)
    // A `season` on the episode overrides the grouping season. Duration uses runTime only when
    // `info` is missing or yields no duration.
    return Episode(
        id = id,
        season = o.int("season") ?: season,
        number = number,
        title = title?.takeIf { it.isNotBlank() } ?: "Episode $number",
        plot = info?.text("plot"),
        duration = info?.durationField() ?: runTime,
        stillUrl = info?.let { it.url("movie_image") ?: it.url("cover_big") },
        container = o.string("container_extension")?.trim()?.lowercase()?.ifEmpty { null } ?: "mp4",
    )
}

/**
 * Strip a leading `S03E12`-style marker (and anything before it) from an episode title.
 *
 * The title is kept whole when stripping would leave nothing.
 */
fun episodeTitle(raw: String): String {
    // The lazy prefix makes this match the first marker in the title. The word boundaries reject a
    // marker glued to letters, as in "XS01E02". One trailing dash, colon or dot is consumed.
    val m = Regex("""(?i)^.*?\bS\d{1,3}\s*E\d{1,4}\b\s*[-:.]?\s*""").find(raw)
    // For "Show S01E02" nothing follows the marker, so the trimmed raw title is returned.
    return (if (m != null) raw.substring(m.range.last + 1).trim() else raw.trim()).ifEmpty { raw.trim() }
}

// ── the tolerant getters ─────────────────────────────────────────────────────
//
// Each of these returns null rather than throwing on a missing or malformed value.

private fun JsonObject.text(key: String): String? {
    // The comparisons are case-sensitive, so "n/a" or "NULL" pass through as real text.
    val s = string(key)?.trim() ?: return null
    // Xtream panels routinely ship literal "null", "N/A", or whitespace where a value belongs.
    return s.takeIf { it.isNotEmpty() && it != "null" && it != "N/A" }
}

/** A `text` that is an http:// or https:// link. */
private fun JsonObject.url(key: String): String? =
    text(key)?.takeIf { it.startsWith("http://") || it.startsWith("https://") }

/**
 * The backdrop as its first value starting with `http`.
 *
 * `backdrop_path` may be an array of URLs or a single string.
 */
private fun JsonObject.backdrop(): String? = when (val b = this["backdrop_path"]) {
    is JsonArray -> b.firstNotNullOfOrNull {
        (it as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { u -> u.startsWith("http") }
    }
    is JsonPrimitive -> b.contentOrNull?.trim()?.takeIf { it.startsWith("http") }
    else -> null
}

/**
 * Normalised to a 0–10 scale: `rating` is used when within (0, 10], otherwise
 * `rating_5based` doubled.
 */
private fun JsonObject.rating(): Double? {
    // A comma decimal is accepted, so "7,5" gives 7.5. A zero or out-of-range `rating` falls
    // through to `rating_5based`, where "4.2" gives 8.4.
    val ten = string("rating")?.trim()?.replace(',', '.')?.toDoubleOrNull()
        ?.takeIf { it > 0 && it <= 10 }
    if (ten != null) return ten
    return string("rating_5based")?.trim()?.replace(',', '.')?.toDoubleOrNull()
        ?.takeIf { it > 0 && it <= 5 }?.let { it * 2 }
}

/**
 * `duration_secs` (real seconds) first, then a `duration` clock string, then
 * `episode_run_time` in minutes.
 */
private fun JsonObject.durationField(): kotlin.time.Duration? {
    val secs = long("duration_secs")?.takeIf { it > 0 }
    if (secs != null) return secs.seconds
    // An unparseable or non-positive clock string falls through to `episode_run_time`.
    string("duration")?.let(::parseClock)?.let { return it }
    // A zero or negative run time counts as absent.
    val runTime = long("episode_run_time")?.takeIf { it > 0 } ?: return null
    return runTime.minutes
}

/** `"HH:MM:SS"` or `"MM:SS"`; null when unparseable or not positive. */
internal fun parseClock(text: String): kotlin.time.Duration? {
    // A part that is not a number ends the whole function with null, because the return inside map
    // is non-local. "01:30:00" gives 5400 seconds.
    val parts = text.trim().split(':').map { it.toLongOrNull() ?: return null }
    val seconds = when (parts.size) {
        // Minutes are not range-checked, so "90:00" gives 5400 seconds.
        2 -> parts[0] * 60 + parts[1]
        3 -> parts[0] * 3600 + parts[1] * 60 + parts[2]
        else -> return null
    }
    // A total of zero, such as "00:00", returns null.
    return seconds.takeIf { it > 0 }?.seconds
}

/** The first 19xx or 20xx year found in the text. */
private fun yearIn(text: String): Int? = Regex("(?:19|20)\\d{2}").find(text)?.value?.toInt()
