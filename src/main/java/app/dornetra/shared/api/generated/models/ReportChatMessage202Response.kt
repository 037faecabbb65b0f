/*
 * Serializable body carrying one field, a hidden Boolean, mapped by kotlinx.serialization.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class ReportChatMessage202Response(
    val hidden: Boolean
)
