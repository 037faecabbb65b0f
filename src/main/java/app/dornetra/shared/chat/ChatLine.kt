package app.dornetra.shared.chat

/**
 * A line as the lounge shows it: the message plus our own send state.
 */
data class ChatLine(
    val message: ChatMessage,
    /** The message is ours. */
    val mine: Boolean,
    /** Still waiting to be sent. */
    val pending: Boolean = false,
    /** The reason it didn't send, or null. */
    val failed: String? = null,
    val key: String = message.id,
)
