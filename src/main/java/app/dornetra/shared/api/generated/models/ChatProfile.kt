/*
 * Serializable chat profile: chat id and name, nullable team id and colour, and a Long
 * rulesAcceptedAt.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class ChatProfile(
    val chatId: String,
    val name: String,
    val teamId: String?,
    val colour: Int?,
    val rulesAcceptedAt: Long,
)
