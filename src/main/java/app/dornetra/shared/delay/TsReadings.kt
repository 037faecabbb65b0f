/*
 * Estimates a stream's delay behind real time from the PCR samples and wall-clock stamps in a
 * transport stream scan.
 */
package app.dornetra.shared.delay

/**
 * Delay readings from a [TsScan].
 *
 * [edgeOffsetMs] derives the live-edge offset from the PCR samples; [clockDelayMs] takes the
 * median of `PCR/90 + edge − clock UTC` over the scanned clocks, minus 500 ms, and returns null
 * when the result falls outside 1–180 s.
 */
internal object TsReadings {
    /** Null unless there are at least 4 PCR samples spanning ≥ 2 s of arrival time. */
    fun edgeOffsetMs(scan: TsScan): Long? {
        val c = scan.pcrs
        if (c.size < 4 || c.last().arrivalMs - c.first().arrivalMs < 2_000) return null
        // Smallest arrival − PCR offset (PCR in 90 kHz ticks, so /90 gives ms).
        return c.minOf { it.arrivalMs - it.pcr / 90 }
    }

    fun clockDelayMs(scan: TsScan): Long? {
        val edge = edgeOffsetMs(scan) ?: return null
        // Each clock's PCR is mapped to local arrival time through the edge offset, and
        // subtracting its UTC stamp gives that clock's delay.
        val delays = scan.clocks.map { it.pcr / 90 + edge - it.utcMs }.sorted()
        if (delays.isEmpty()) return null
        // Median (upper middle element for even length), minus 500 ms.
        val median = delays[delays.size / 2]
        val d = median - 500
        // Example: a median of 2500 gives 2000, which is kept; a median of 1200 gives 700, so the
        // result is null.
        return d.takeIf { it in 1_000L..180_000L }
    }
}
