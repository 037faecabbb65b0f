/*
 * Implements [RecorderHost] by forwarding activeChanged, nextStartChanged and finished straight to
 * the interface's own default bodies, adding no behavior.
 */
package app.dornetra.shared.recorder

import kotlin.time.Instant

/** Host that leaves every callback to the defaults of [RecorderHost]. */
class RecorderHostDefaults : RecorderHost {
    override fun activeChanged(running: List<RecordingEntry>) {
        super.activeChanged(running)
    }

    override fun nextStartChanged(at: Instant?) {
        super.nextStartChanged(at)
    }

    override fun finished(entry: RecordingEntry) {
        super.finished(entry)
    }
}
