/*
 * Holds delay results per stream, a done flag, and an optional Problem saying why the measurement
 * stopped short; lookups scan the list on each call.
 */
package app.dornetra.shared.delay

import kotlin.time.Duration

/**
 * Result of a delay measurement across streams.
 */
data class DelayRanking(
    val streams: List<StreamDelay>,
    val done: Boolean,
    val problem: Problem? = null,
) {
    /** Why a measurement could not be completed. */
    enum class Problem { NoFreeConnection, NoClocks }

    /**
     * If ids repeat, this returns the first match; if the id is absent, it returns null.
     */
    fun of(id: String): StreamDelay? = streams.firstOrNull { it.id == id }

    /** The first stream, if it is measured as zero behind the fastest. */
    val fastest: String?
        get() = streams.firstOrNull()?.takeIf { it.behindFastest == Duration.ZERO }?.id

    val measured: Int get() = streams.count { it.status == StreamDelay.Status.Measured }

    companion object {
        /** Before anything is known: every stream waiting, nothing to rank. */
        fun waiting(ids: List<String>): DelayRanking = DelayRanking(
            streams = ids.map { StreamDelay(it, StreamDelay.Status.Waiting) },
            done = false,
        )
    }
}
