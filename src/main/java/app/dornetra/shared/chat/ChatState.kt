/*
 * Holds an immutable snapshot of one chat room for painting, and derives its flags from connection
 * and me. While me is null, canPost and moderator are false and muted returns false.
 */
package app.dornetra.shared.chat

/**
 * Everything a chat screen needs to paint itself.
 *
 * [notice] and [error] are optional messages for the user. [closesAt]
 * defaults to the far future.
 */
data class ChatState(
    val connection: Connection = Connection.Connecting,
    val lines: List<ChatLine> = emptyList(),
    val online: Int = 0,
    val me: ChatMember? = null,
    val reactions: List<String> = DEFAULT_REACTIONS,
    private val closesAt: Long = Long.MAX_VALUE,
    val notice: String? = null,
    val slowUntil: Long = 0,
    val error: String? = null,
) {
    /**
     * True for Connecting, Live and Reconnecting; only Closed and Banned count as shut.
     */
    val open: Boolean
        get() = connection != Connection.Closed && connection != Connection.Banned

    /** May this user post *right now*. */
    val canPost: Boolean
        get() = me?.canPost == true && connection == Connection.Live

    /**
     * False until me is known, even if the connection is Live.
     */
    val moderator: Boolean
        get() = me?.moderator == true

    /**
     * A null me or null mutedUntil counts as 0, and the check is strict, so mutedUntil 1000 at now
     * 1000 is not muted.
     */
    fun muted(now: Long): Boolean = (me?.mutedUntil ?: 0L) > now
}
