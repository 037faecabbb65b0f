/*
 * Copies a response body into the sink in 64 KiB reads, rechecking the entry before each read and
 * merging locally counted bytes into it only on note ticks. The result tells the caller how
 * streaming ended.
 */
package app.dornetra.shared.recorder

import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.readAvailable

/**
 * Streams the body into [sink]. A request resuming from [from] must be answered with 206, else
 * the download restarts. Progress is noted every [Recorder.NOTE_EVERY] and saved every
 * [Recorder.SAVE_EVERY]; a live recording is dropped once its end time has passed or no room is
 * left.
 */
internal suspend fun recorderReceive(
    response: HttpResponse,
    from: Long?,
    receiver: Recorder,
    id: String,
    sink: RecordingSink,
): Recorder.Received {
    // A non-2xx status is returned as Refused with its code, e.g. 404.
    if (response.status.value !in 200..299) return Recorder.Received.Refused(response.status.value)
    // A 2xx other than 206, such as 200, to a resumed request yields Restarted.
    if (from != null && response.status != HttpStatusCode.PartialContent) return Recorder.Received.Restarted

    val source = response.bodyAsChannel()
    val room = ByteArray(64 * 1024)
    var lastNote = receiver.clock.now()
    var swallowed = 0L
    var lastSave = receiver.clock.now()
    val captured = receiver.clock.now()

    while (true) {
        // A removed entry ends the loop as Finished.
        val entry = receiver.entry(id) ?: return Recorder.Received.Finished
        if (entry.source == RecordingSource.Live &&
            receiver.clock.now().toEpochMilliseconds() >= entry.to
        ) {
            return Recorder.Received.Dropped
        }
        val read = source.readAvailable(room, 0, room.size)
        // End of stream counts as a normal finish only for catch-up; a live stream ending early is
        // dropped.
        if (read < 0) {
            return if (entry.source == RecordingSource.CatchUp) {
                Recorder.Received.Finished
            } else {
                Recorder.Received.Dropped
            }
        }
        if (read == 0) continue
        sink.write(room, 0, read)
        swallowed += read
        val now = receiver.clock.now()
        if (now - lastNote >= Recorder.NOTE_EVERY) {
            val since = (now - lastNote).inWholeMilliseconds
            val added = swallowed
            swallowed = 0
            lastNote = now
            // Only live entries accumulate receivedMs, the time since the last note; catch-up
            // entries gain only bytes.
            receiver.update(id) { it.copy(bytes = it.bytes + added, receivedMs = it.receivedMs + if (it.source == RecordingSource.Live) since else 0L) }
            // Saving and the room check happen only on a note tick.
            if (now - lastSave >= Recorder.SAVE_EVERY) {
                sink.flush()
                receiver.save()
                lastSave = now
            }
            if (!receiver.roomLeft()) return Recorder.Received.Dropped
        }
    }
}
