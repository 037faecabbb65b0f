/*
 * Serializable input carrying an entityId, with an optional id defaulting to null.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class FollowInput(
    val entityId: String,

    val id: String? = null
)
