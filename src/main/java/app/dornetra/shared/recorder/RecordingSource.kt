/*
 * Serializable, so each value is saved and restored by its name.
 */
package app.dornetra.shared.recorder

import kotlinx.serialization.Serializable

/**
 * Whether a recording is taken from a live stream or from catch-up.
 */
@Serializable
enum class RecordingSource {
    Live,
    CatchUp,
}
