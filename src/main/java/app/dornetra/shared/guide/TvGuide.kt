/*
 * Turns a channel's programme list into the cells of one guide row and answers small timing
 * questions about that list. row clips the programmes to a time range and fills the holes with
 * cells whose programme is null. steps then cuts the long gap cells at the boundaries that snap
 * computes, so empty stretches line up with the grid. at, next and progress read the same list for
 * the current cell, and isSport decides Sport-tab membership from the categories and the title.
 */
package app.dornetra.shared.guide

import app.dornetra.shared.epg.Programme
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

/**
 * The TV guide is a grid: one row per channel, programme cells laid out by
 * time. The time arithmetic behind that grid lives here, against real
 * [Instant]s.
 *
 * A channel's guide can have holes, or be empty altogether. A row of only the
 * programmes we have cannot be drawn as a continuous strip, so the gaps are
 * filled with cells that carry no programme.
 */
object TvGuide {

    /** The grid advances in 30-minute steps. */
    val STEP = 30.minutes

    /**
     * Each word is tested as a case-insensitive substring of a category, so "Motorsport" counts
     * through "motor", and a short word such as "f1" also matches inside longer words.
     */
    private val SPORT_WORDS = listOf(
        "sport", "football", "soccer", "basketball", "baseball", "hockey",
        "tennis", "golf", "rugby", "cricket", "motor", "racing", "boxing", "mma",
        "wrestling", "f1", "nfl", "nba", "nhl", "mlb",
    )

    /**
     * A fixture -- "Team A v Team B", "A vs. B", "A @ B" -- counts as sport by
     * its title, whatever categories the guide filed it under.
     */
    private val FIXTURE = Regex("""\S\s+(v|vs\.?|@)\s+\S""", RegexOption.IGNORE_CASE)

    /** [t] rounded down to a multiple of [step] since the epoch. */
    fun snap(t: Instant, step: Duration = STEP): Instant {
        val s = step.inWholeSeconds
        val e = t.epochSeconds
        // Kotlin's % keeps the sign of e, so the second modulo brings the remainder into 0 until
        // s. With s = 1800, e = 4000 gives 3600, and e = -10 gives -1800 rather than 0. Sub-second
        // nanoseconds of t are dropped.
        val floored = e - (((e % s) + s) % s)
        return Instant.fromEpochSeconds(floored)
    }

    /**
     * The cells covering `[from, to)`, in order. They are contiguous, start at
     * [from] and end at [to], and every moment between is inside exactly one
     * cell: the programme where the guide had one, a gap cell otherwise.
     *
     * A programme can begin before [from] or run past [to], so its cell is
     * clipped to the range.
     *
     * Overlaps are resolved in list order: a programme overlapping the one
     * before it is clipped to start where that one stopped.
     */
    fun row(programmes: List<Programme>, from: Instant, to: Instant): List<GuideCell> {
        // An empty or reversed range yields no cells at all, whereas an empty programme list over
        // a real range yields one gap cell covering it.
        if (to <= from) return emptyList()
        val out = ArrayList<GuideCell>()
        var cursor = from
        // Trace for 20:00 to 21:00 with 19:30-20:15 and 20:30-22:00. The first programme is
        // clipped to 20:00-20:15, a gap fills 20:15-20:30 and the second is clipped to
        // 20:30-21:00. The cursor then reaches 21:00, which ends the loop with no trailing gap.
        for (p in programmes) {
            // Stopping here assumes the list is ordered by start: a programme listed after one
            // that starts at or beyond to is never examined.
            if (p.start >= to) break
            // Skips programmes that ended before the range and any that one already placed wholly
            // covers.
            if (p.stop <= cursor) continue
            val start = maxOf(p.start, cursor)
            if (start > cursor) out += GuideCell(null, cursor, start)
            val stop = minOf(p.stop, to)
            if (stop > start) {
                out += GuideCell(p, start, stop)
                cursor = stop
            }
            if (cursor >= to) break
        }
        if (cursor < to) out += GuideCell(null, cursor, to)
        return out
    }

    /**
     * The same row, with every gap cell longer than [step] cut at the grid's
     * step boundaries. Programme cells are left as they are.
     */
    fun steps(cells: List<GuideCell>, step: Duration = STEP): List<GuideCell> =
        cells.flatMap { cell ->
            if (cell.programme != null || cell.length <= step) listOf(cell)
            else buildList {
                // Only gaps longer than step get here; a gap of exactly step stays whole even when
                // it is not aligned to the grid.
                var from = cell.start
                while (from < cell.stop) {
                    // Each piece ends at the next step boundary after its start, or at the end of
                    // the gap. At 30 minutes, a gap of 20:10-21:20 becomes 20:10-20:30,
                    // 20:30-21:00 and 21:00-21:20.
                    val to = minOf(snap(from, step) + step, cell.stop)
                    add(GuideCell(null, from, to))
                    from = to
                }
            }
        }

    /** What a row carries at this instant, or null across a gap. */
    fun at(programmes: List<Programme>, at: Instant): Programme? =
        programmes.firstOrNull { it.start <= at && it.stop > at }

    /** The first programme in the list that starts after [after]. */
    fun next(programmes: List<Programme>, after: Instant): Programme? =
        programmes.firstOrNull { it.start > after }

    /** Fraction of [p] elapsed at [now], for filling the currently-airing cell. */
    fun progress(p: Programme, now: Instant): Float {
        val total = (p.stop - p.start).inWholeSeconds
        // A programme with zero or negative length reports 0 instead of dividing by zero.
        if (total <= 0) return 0f
        val done = (now - p.start).inWholeSeconds
        // Whole seconds elapsed over whole seconds in total, clamped: for 20:00-21:00 at 20:15 it
        // is 900/3600 = 0.25, before the start it is 0 and after the stop it is 1.
        return (done.toFloat() / total).coerceIn(0f, 1f)
    }

    /**
     * Whether [p] belongs in the Sport tab. Categories are matched loosely, so
     * "Sports (HD)", "Sport football" and "Live sport" all count; failing that,
     * a fixture-shaped title counts.
     */
    fun isSport(p: Programme): Boolean {
        if (p.categories.any { c -> SPORT_WORDS.any { c.contains(it, ignoreCase = true) } }) return true
        // Falls back to the title. "Arsenal v Chelsea" and "A vs. B" match because the separator
        // needs whitespace on both sides and a non-space character beyond it, so "Avs B" does not.
        return FIXTURE.containsMatchIn(p.title)
    }
}
