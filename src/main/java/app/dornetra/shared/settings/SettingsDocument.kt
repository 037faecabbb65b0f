package app.dornetra.shared.settings

import kotlinx.serialization.Serializable

/**
 * Serializable settings document. Fields holding their default value are still
 * written when encoding, and missing fields decode to their defaults.
 */
@Serializable
data class SettingsDocument(
    val settings: AppSettings = AppSettings(),
    val synced: Boolean = true,
    val followSetupOffered: Boolean = false,
    val appearance: Appearance? = null,
    val showPresence: Boolean = true,
    val reduceMotion: Boolean? = null,
    val language: String? = null,
    val recentSearches: List<String> = emptyList(),
    val player: PlayerPrefs = PlayerPrefs(),
    val controls: ControlPrefs = ControlPrefs(),
)
