/*
 * Serializable chat room for one event: its time window, open flag, online count and messages.
 */
package app.dornetra.shared.api.generated.models

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All six fields lack defaults, so each key must be present when decoding.
 */
@Serializable
data class ChatRoom(
    @SerialName(value = "eventId")
    val eventId: String,
    @SerialName(value = "opensAt")
    val opensAt: Instant,
    @SerialName(value = "closesAt")
    val closesAt: Instant,
    @SerialName(value = "open")
    val `open`: Boolean,
    @SerialName(value = "online")
    val online: Int,
    @SerialName(value = "messages")
    val messages: List<ChatMessage>
)
