/*
 * Detects main-thread hangs from a background coroutine. On each tick it posts a flag setter to
 * the main thread and polls every 250 ms, up to threshold. If the flag is still unset, it captures
 * the main stack and reports it through Diagnostics.hang. It then polls until the main thread
 * answers, so one freeze yields one report.
 */
package app.dornetra.shared.diagnostics

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * A watchdog that reports main-thread hangs.
 *
 * A background ticker posts a no-op to the main thread and times the round trip. If the
 * main thread has not answered within [threshold] it is blocked, and the watchdog waits
 * until it answers again — so one hang reports once.
 */
class HangWatchdog(
    /** Post a no-op onto the main thread. */
    private val postToMain: (() -> Unit) -> Unit,
    /** The frozen main thread's stack. */
    private val mainStack: () -> List<String>,
    private val mainThreadName: String = "main",
    private val threshold: Long = 6_000,
    private val interval: Long = 2_000,
) {
    /** Start ticking; cancel the returned job on shutdown. */
    fun start(scope: CoroutineScope = CoroutineScope(Dispatchers.Default)): Job = scope.launch {
        while (isActive) {
            delay(interval)
            // A fresh flag each tick keeps a late answer from an earlier post from counting for
            // this round.
            val answered = AtomicBoolean(false)
            postToMain { answered.set(true) }
            var waited = 0L
            val mark = TimeSource.Monotonic.markNow()
            // waited counts only the delay steps, while mark measures real elapsed time for the
            // sleep check below.
            while (!answered.get() && waited < threshold) {
                delay(250)
                waited += 250
            }
            // A wall-clock gap far beyond the threshold (e.g. the machine slept) is not reported.
            if (!answered.get() && mark.elapsedNow().inWholeMilliseconds <= threshold * 2) {
                // If capturing the stack throws, the hang is reported with no frames. The reported
                // duration is the threshold, not the measured time.
                runCatching(mainStack).getOrDefault(emptyList<String>())
                    .let { Diagnostics.hang(it, mainThreadName, threshold) }
                // Sleep until the hang clears — a frozen screen reports once, not on every tick.
                while (!answered.get() && isActive) delay(250)
            }
        }
    }
}
