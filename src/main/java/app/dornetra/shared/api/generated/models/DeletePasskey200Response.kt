/*
 * Serializable response model whose only field is a required Boolean status.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class DeletePasskey200Response(
    val status: Boolean,
)
