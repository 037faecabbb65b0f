/*
 * Serializable preference record whose alert switches nest in SettingsAlerts; only audioLanguage
 * may be null.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class Settings(
    val spoilerFree: kotlin.Boolean,
    val audioLanguage: kotlin.String?,
    val alerts: SettingsAlerts,
    val updatedAt: kotlin.Long,
)
