package app.dornetra.shared.recorder

import kotlinx.serialization.Serializable

/** User preferences: retention in days, and how many minutes to start
 *  early and stop late. */
@Serializable
data class RecorderPrefs(
    val keepDays: Int = 0,
    val earlyMinutes: Int = 5,
    val lateMinutes: Int = 20,
)
