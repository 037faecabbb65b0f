/*
 * Builds the ranking from measurement states: measured streams first, fastest to slowest, then
 * unmeasured ones in input order.
 */
package app.dornetra.shared.delay

import kotlin.time.DurationUnit
import kotlin.time.toDuration

/** Pure rendering: the ranking from the [Measurement]s + their state. */
internal object Ranker {
    fun rank(measurements: List<Measurement>, done: Boolean): DelayRanking {
        val measured = measurements.filter { it.delayMs != null }.sortedBy { it.delayMs }
        val fastest = measured.firstOrNull()?.delayMs
        val streams = (measured + measurements.filter { it.delayMs == null }).map { m ->
            val status = when {
                // Checks run in priority order: a stored delay wins over any flags, and measuring
                // outranks failed and tried.
                m.delayMs != null -> StreamDelay.Status.Measured
                m.measuring -> StreamDelay.Status.Measuring
                m.failed -> StreamDelay.Status.Failed
                m.tried -> StreamDelay.Status.NoClock
                else -> StreamDelay.Status.Waiting
            }
            // Example: delays 3000 and 5000 ms give behindFastest 0 and 2000 ms; a lone measured
            // stream gets null.
            StreamDelay(
                id = m.id,
                status = status,
                behindLive = m.delayMs?.toDuration(DurationUnit.MILLISECONDS),
                behindFastest = if (measured.size >= 2) m.delayMs?.let { (it - fastest!!).toDuration(DurationUnit.MILLISECONDS) } else null,
            )
        }
        val problem = when {
            // NoClocks appears only once done and no stream has a delay.
            done && measured.isEmpty() -> DelayRanking.Problem.NoClocks
            else -> null
        }
        return DelayRanking(streams, done, problem)
    }
}
