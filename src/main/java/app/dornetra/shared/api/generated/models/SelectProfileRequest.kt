/*
 * Serializable request body for selecting a profile, with an optional pin defaulting to null.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class SelectProfileRequest(
    private val pin: String? = null,
)
