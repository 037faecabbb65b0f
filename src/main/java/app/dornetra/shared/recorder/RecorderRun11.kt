/*
 * Tears down one recording once streaming stops, in order: sink, renewal job, seat, then the
 * entry's final state, job removal and a host notice.
 */
package app.dornetra.shared.recorder

import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.withTimeoutOrNull

/** Closes the sink, stops the renewal, releases the seat and marks the entry finished. */
internal suspend fun CoroutineScope.recorderRun(
    renewal: Job?,
    seatId: String?,
    receiver: Recorder,
    id: String,
    sink: RecordingSink?,
) {
    // Sink errors are swallowed so teardown still reaches the seat release.
    runCatching {
        sink?.flush()
        sink?.close()
    }
    renewal?.cancel()
    // The release is capped at five seconds and any failure is ignored.
    seatId?.let { runCatching { withTimeoutOrNull(5.seconds) { receiver.api.releaseSeat(it) } } }
    val now = receiver.clock.now().toEpochMilliseconds()
    // An entry that is already finished is left alone and not reported to the host again.
    receiver.entry(id)?.takeUnless(RecordingEntry::isFinished)?.let { runningEntry ->
        receiver.update(id) {
            receiver.finishedState(
                it,
                it.copy(
                    finishedMs = now,
                    // the file's size when known, else the counted bytes
                    bytes = receiver.files.size(it.file) ?: it.bytes,
                ),
            )
        }
        receiver.entry(id)?.let(receiver.host::finished)
    }
    receiver.jobs.remove(id)
    receiver.tellHost()
}
