/*
 * Serializable request body carrying one required String id field.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class DeletePasskeyRequest(
    val id: String,
)
