package app.dornetra.shared.delay

import kotlin.time.Duration

/** One stream's verdict in the ranking. Null durations = no delay measured yet. */
data class StreamDelay(
    val id: String,
    val status: Status,
    /** Delay behind the live edge; null while unmeasured. */
    val behindLive: Duration? = null,
    /** How much later than the fastest stream this one is; 0 for the fastest. Null while unmeasured or with fewer than two measured streams. */
    val behindFastest: Duration? = null,
) {
    /**
     * Per-row verdict. A row without a number explains why ([Waiting]/[Measuring] = still
     * working, [NoClock]/[Failed] = nothing to read).
     */
    enum class Status { Waiting, Measuring, Measured, NoClock, Failed }
}
