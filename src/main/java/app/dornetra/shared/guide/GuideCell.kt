/*
 * Describes one span of a guide grid row, either a programme or a gap.
 */
package app.dornetra.shared.guide

import app.dornetra.shared.epg.Programme
import kotlin.time.Duration
import kotlin.time.Instant

/** One cell on a grid row: a programme, or an empty stretch when [programme] is null. */
data class GuideCell(val programme: Programme?, val start: Instant, val stop: Instant) {
    /**
     * Computed on each read, so 19:00 to 20:30 gives 90 minutes.
     */
    val length: Duration get() = stop - start
}
