package app.dornetra.shared.recorder

import kotlin.time.Instant

/** The recorder's outbound interface. */
interface RecorderHost {
    /** The entries currently in active recording. */
    fun activeChanged(running: List<RecordingEntry>) {}

    /** The next scheduled start moved. Null = no upcoming recording. */
    fun nextStartChanged(at: Instant?) {}

    /** A run finished. */
    fun finished(entry: RecordingEntry) {}
}
