package app.dornetra.shared.chat

/** Who we are in a lounge, and which team we fly the colours of. */
data class ChatProfile(
    val chatId: String,
    val name: String,
    private val teamId: String?,
    val colour: Int?,
)
