/*
 * Serializable chat message; all properties are private and none has a default, so decoding
 * expects every key.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class ChatMessage(
    private val id: String,
    private val chatId: String,
    private val name: String,
    private val colour: Int?,
    private val pro: Boolean,
    private val text: String,
    private val at: Long,
    private val spoiler: Boolean,
)
