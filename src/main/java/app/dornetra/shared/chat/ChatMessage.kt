package app.dornetra.shared.chat

/** One lounge message. */
data class ChatMessage(
    val id: String,
    val chatId: String,
    val name: String,
    val colour: Int?,
    val pro: Boolean,
    val text: String,
    private val at: Long,
    val spoiler: Boolean,
)
