package app.dornetra.shared.recorder

import kotlinx.serialization.Serializable

/** The recorder's serializable document: recordings plus preferences. */
@Serializable
data class RecorderDocument(
    val recordings: List<RecordingEntry> = emptyList(),
    val prefs: RecorderPrefs = RecorderPrefs(),
)
