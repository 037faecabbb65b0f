/*
 * Holds one broadcast recording, from plan through capture, with its event, channel, epoch-millis
 * window, status and capture counters, in a serializable immutable form. Computed properties turn
 * the millisecond fields into Instants and Durations and sort statuses into active, upcoming or
 * finished groups. gameOffset finds where kickoff falls inside the captured data.
 */
package app.dornetra.shared.recorder

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class RecordingEntry(
    val id: String,
    val eventId: String,
    val title: String,
    val league: String = "",
    val leagueId: String = "",
    val sport: String = "",
    val teams: List<RecordedTeam> = emptyList(),
    val playlistId: String,
    val channelId: String,
    val channelName: String,
    val source: RecordingSource = RecordingSource.Live,
    /** Epoch-millis window. */
    val from: Long,
    val to: Long,
    val gameStart: Long,
    val status: RecordingStatus = RecordingStatus.Scheduled,
    val file: String,
    val createdAt: Long,
    val startedAt: Long? = null,
    val endedAt: Long? = null,
    val bytes: Long = 0L,
    val receivedMs: Long = 0L,
    val gaps: Int = 0,
    val problem: String? = null,
    /** Minutes added beyond the planned end. */
    val extendedMinutes: Int = 0,
    /** Already opened in the player. */
    val watched: Boolean = false,
) {
    val start: Instant get() = Instant.fromEpochMilliseconds(from)
    val end: Instant get() = Instant.fromEpochMilliseconds(to)
    val kickoff: Instant get() = Instant.fromEpochMilliseconds(gameStart)

    /**
     * Planned length is to minus from, so from 0 and to 5_400_000 give 90 minutes; it is negative
     * if to precedes from.
     */
    val planned: Duration get() = (to - from).milliseconds
    val received: Duration get() = receivedMs.milliseconds

    /**
     * Waiting counts as active alongside Recording, so both count as an ongoing capture.
     */
    val isActive: Boolean get() = status == RecordingStatus.Recording || status == RecordingStatus.Waiting
    val isUpcoming: Boolean get() = status == RecordingStatus.Scheduled
    val isFinished: Boolean
        get() = status == RecordingStatus.Done || status == RecordingStatus.Partial || status == RecordingStatus.Failed

    /** Whether the player can open it: it has data and is neither merely planned nor failed. */
    val playable: Boolean get() = bytes > 0 && status != RecordingStatus.Scheduled && status != RecordingStatus.Failed

    /**
     * Where the game is inside the recording: the kickoff's distance from the capture
     * start (or the planned start), less LEAD_IN, never negative.
     */
    fun gameOffset(): Duration {
        // The actual capture start is preferred because capture may begin later than the planned
        // start.
        val began = startedAt ?: from
        // Example: capture began at 0 and kickoff comes 5 minutes later, so 5 − 2 = 3 minutes into
        // the recording.
        val inRecording = (gameStart - began).milliseconds - LEAD_IN
        // Kickoff less than two minutes after the start, or before it, gives zero.
        return inRecording.coerceAtLeast(Duration.ZERO)
    }

    /**
     * Only id, status and source are printed, so title, file and the other fields stay out of
     * logs.
     */
    override fun toString(): String = "RecordingEntry(id=$id, status=$status, source=$source)"

    companion object {
        /**
         * This is the margin kept before kickoff, so the offset points two minutes ahead of the
         * game.
         */
        private val LEAD_IN: Duration = 2.minutes
    }
}
