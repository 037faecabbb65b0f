/*
 * Serializable health-check reply with an ok flag and a version string.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class Health200Response(
    val ok: Boolean,
    val version: String,
)
