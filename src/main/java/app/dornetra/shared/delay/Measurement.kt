package app.dornetra.shared.delay

/**
 * One stream's measurement: an **optional** delay plus its current job state.
 */
class Measurement(
    val id: String,
    var delayMs: Long? = null,
    var measuring: Boolean = false,
    var tried: Boolean = false,
    var failed: Boolean = false,
)
