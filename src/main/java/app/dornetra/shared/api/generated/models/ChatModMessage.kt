/*
 * Holds one chat message for moderation: author details, text, timestamp, spoiler and hidden
 * flags, report count and an optional sanction.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable data class ChatModMessage(
    val id: String, val chatId: String, val name: String,
    val colour: Int?, val pro: Boolean, val text: String,
    val at: Long, val spoiler: Boolean, val hidden: Boolean,
    val reports: Int, val sanction: ChatSanctionState?
)
