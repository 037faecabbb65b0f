package app.dornetra.shared.settings

import kotlinx.serialization.Serializable

/**
 * User preferences. `audioLanguage` is null when no audio track preference is set.
 */
@Serializable
data class AppSettings(
    val spoilerFree: Boolean = false,
    val audioLanguage: String? = null,
    val kickoffAlerts: Boolean = true,
    val liveAlerts: Boolean = true,
    val updatedAt: Long = 0,
)
