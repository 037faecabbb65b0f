package app.dornetra.shared.chat

import kotlin.time.Instant

/** Who we are in a lounge, and whether we may post. */
data class ChatMe(
    val profile: ChatProfile?,
    val banned: Boolean,
    /** When a temporary ban runs out. */
    private val bannedUntil: Instant? = null,
)
