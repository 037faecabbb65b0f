/*
 * Manages recording seats and decides how finished recordings end. takeSeat loops until it gets an
 * answer: it rereads the entry, stops once the entry is gone or past its deadline, and asks the
 * API for a seat. When the playlist or device is full, it stores a waiting message on the entry
 * and retries 15 seconds later. If the server can't be reached, offline lets Pro users record
 * without a seat id and refuses everyone else. keepSeat renews a held seat every 60 seconds; if
 * the seat is bumped, it marks the entry ended and cancels that entry's job in the shared jobs
 * map.
 */
package app.dornetra.shared.recorder

import app.dornetra.shared.api.ApiException
import app.dornetra.shared.api.PlanLimitException
import app.dornetra.shared.api.RenewResult
import app.dornetra.shared.api.SeatResult
import app.dornetra.shared.api.DornetraApi
import app.dornetra.shared.api.TooManyRecordingsException
import app.dornetra.shared.api.UnauthorizedException
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

class Recorder(
    private val api: DornetraApi,
    private val clock: Clock = Clock.System,
    private var isPro: () -> Boolean = { false },
) {
    // Running recording jobs, keyed by entry id.
    private val jobs = HashMap<String, Job>()

    /** Works out how a finished recording ended and what its message should say.
     *  A Done recording carries no message. */
    fun finishedState(before: RecordingEntry, e: RecordingEntry): RecordingEntry {
        // If the entry never recorded an end time, the current clock time counts as the end.
        val ended = e.endedAt ?: clock.now().toEpochMilliseconds()
        val status = when {
            // The branches are checked in order, so a recording with no bytes fails even when it
            // came from CatchUp. For example, a Live entry with to=100000 that ended at 96000
            // passes the 5000 ms tolerance. If it started 90000 ms after from, it still comes out
            // Partial.
            e.bytes <= 0L -> RecordingStatus.Failed
            e.source == RecordingSource.CatchUp && e.problem == null -> RecordingStatus.Done
            // A live recording is only complete if it ran to the end without gaps
            // and started close to the scheduled start.
            e.source == RecordingSource.Live && e.problem == null && e.gaps == 0 && ended >= e.to - 5000 ->
                if ((e.startedAt ?: e.from) <= e.from + 60000) RecordingStatus.Done else RecordingStatus.Partial
            else -> RecordingStatus.Partial
        }
        val problem = if (status == RecordingStatus.Failed) {
            // For a failure, the transient reconnecting text is not kept as the reason, and a null
            // problem gets the default message too.
            e.problem?.takeUnless { it == "Reconnecting\u2026" } ?: "Nothing arrived from the channel."
        } else if (e.problem == "Reconnecting\u2026") {
            "The connection dropped near the end."
        } else if (e.problem == null && e.gaps > 0) {
            "The connection dropped ${if (e.gaps == 1) "once" else "${e.gaps} times"}, so a little is missing."
        } else {
            // Any other problem text is passed through unchanged, including null.
            e.problem
        }
        // A Done status clears any problem text, including the gap message worked out above.
        return e.copy(status = status, problem = if (status == RecordingStatus.Done) null else problem)
    }

    /** Takes a recording seat for [id], waiting and retrying while the playlist or
     *  the device is full. Gives up once the entry is gone or past its deadline. */
    private suspend fun takeSeat(id: String): SeatAnswer {
        while (true) {
            // The entry is reread on each pass, so edits made while waiting, or its removal, are
            // seen on the next try.
            val e = entry(id) ?: return SeatAnswer.Gone
            if (clock.now().toEpochMilliseconds() >= deadline(e)) return SeatAnswer.Gone
            val waiting = try {
                // An eventId starting with "channel:" names a channel, not an event, so it isn't sent.
                val eventId = e.eventId
                // A null result is handled like an unreachable server and goes through offline.
                when (val r = api.takeRecordingSeat(e.playlistId, e.title, eventId.takeUnless { it.startsWith("channel:") })) {
                    is SeatResult.Taken -> return SeatAnswer.Held(r.seat.id)
                    null -> return offline()
                    is SeatResult.Full -> "Your playlist allows ${r.maxConnections} stream${if (r.maxConnections == 1) "" else "s"} at once and ${if (r.maxConnections == 1) "it's" else "every one is"} in use. Recording starts when one is free."
                }
            } catch (ce: CancellationException) {
                throw ce // never swallow cooperative cancellation
            } catch (ex: PlanLimitException) {
                // A plan refusal ends the loop at once; it isn't retried.
                return SeatAnswer.Refused(ex.message ?: "Recording games is part of Pro.")
            } catch (ex: TooManyRecordingsException) {
                // Waits for another recording on this device to end.
                "This device is already recording ${ex.max} games. This one starts when one of them ends."
            } catch (_: UnauthorizedException) {
                return SeatAnswer.Refused("Sign in to Dornetra to record.")
            } catch (_: ApiException) {
                // API errors other than the ones caught above fall back to offline instead of
                // retrying.
                return offline()
            } catch (_: Exception) {
                return offline()
            }
            // Only the Full and too-many-recordings cases get here, and their message is shown
            // while waiting.
            update(id) {
                it.copy(
                    seat = SeatState.WAITING,
                    problem = waiting,
                )
            }
            delay(SEAT_RETRY)
        }
    }

    /** What taking the seat came back as. [Held.id] is null when the seat was
     *  granted without an answer from the server (see [offline]). */
    private sealed interface SeatAnswer {        data class Held(val id: String?) : SeatAnswer
        data class Refused(val message: String) : SeatAnswer
        data object Gone : SeatAnswer
    }

    // Without an answer from the server, Pro users record anyway and everyone else is refused.
    private fun offline() = if (isPro()) SeatAnswer.Held(null) else SeatAnswer.Refused("Recording games is part of Pro.")

    /** Renews the seat [seatId] for [id] until it expires or another device takes it. */
    private suspend fun keepSeat(id: String, seatId: String) {
        while (true) {
            // The delay runs first, so the first renewal happens one interval after the seat was
            // taken.
            delay(RENEW)
            // A failed renewal is retried on the next round.
            when (val r = try { api.renewSeat(seatId) } catch (ce: CancellationException) {
                    throw ce // never swallow cooperative cancellation
                } catch (_: Exception) { continue }) {
                // A successful renewal just waits for the next round.
                RenewResult.Renewed -> Unit
                is RenewResult.Bumped -> {
                    // Another device took the seat.
                    update(id) { it.copy(seat = SeatState.ENDED, bumpedByDeviceId = r.byDeviceId, endedAt = clock.now().toEpochMilliseconds()) }
                    // Stop the recording job.
                    jobs[id]?.cancel()
                    return
                }
                // On expiry the loop ends without changing the entry or its job.
                RenewResult.Expired -> return
            }
        }
    }

    private companion object {
        /**
         * How often a held seat is renewed.
         */
        val RENEW = 60.seconds

        /**
         * How long takeSeat waits before asking for a seat again.
         */
        val SEAT_RETRY = 15.seconds
    }
}
