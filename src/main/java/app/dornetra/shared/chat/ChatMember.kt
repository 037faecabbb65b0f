package app.dornetra.shared.chat

/** One member of the lounge roster. */
data class ChatMember(
    val chatId: String,
    val name: String,
    val colour: Int?,
    val pro: Boolean,
    val canPost: Boolean,
    val moderator: Boolean,
    val mutedUntil: Long?,
)
