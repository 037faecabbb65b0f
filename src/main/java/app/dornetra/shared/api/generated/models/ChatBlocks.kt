/*
 * Serializable wrapper around a list of chat id strings.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class ChatBlocks(
    val chatIds: List<String>,
)
