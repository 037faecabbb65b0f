package app.dornetra.shared.chat

/**
 * A refused chat request, keeping the HTTP status so the UI can tell a ban
 * apart from other failures.
 */
class ChatRefusedException(private val status: Int, message: String) : Exception(message) {
    /** True when the refusal was a `403`. */
    val banned: Boolean get() = status == 403
}
