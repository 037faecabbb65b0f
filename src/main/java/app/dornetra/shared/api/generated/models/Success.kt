/*
 * Serializable model holding a single boolean success flag for encoding and decoding.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class Success(
    val success: Boolean,
)
