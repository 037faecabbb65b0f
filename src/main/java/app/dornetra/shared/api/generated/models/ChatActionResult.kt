/*
 * Serializable result of a chat action, holding a success flag and an integer removed count.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class ChatActionResult(
    private val success: Boolean,
    private val removed: Int,
)
