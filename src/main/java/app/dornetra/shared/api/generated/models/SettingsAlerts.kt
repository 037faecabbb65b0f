/*
 * Two required boolean alert switches, serialized as a nested object inside Settings.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class SettingsAlerts(
    val kickoff: kotlin.Boolean,
    val live: kotlin.Boolean,
)
