/*
 * Serializable by name, so renaming a status would break saved recordings.
 */
package app.dornetra.shared.recorder

import kotlinx.serialization.Serializable

/**
 * Where a recording is in its life.
 */
@Serializable
enum class RecordingStatus {
    Scheduled,

    Waiting,

    Recording,

    Done,

    Partial,

    Failed
}
