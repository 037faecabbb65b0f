/*
 * Chat profile and ban records; a missing muted key decodes to null.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class ChatMe(val profile: ChatProfile?, val banned: ChatBan?, private val muted: ChatBan? = null)
