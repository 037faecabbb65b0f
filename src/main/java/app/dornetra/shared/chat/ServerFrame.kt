/*
 * Models each frame the server can send as a closed set of nine cases, so an exhaustive when must
 * handle all of them. Hello carries the room window, headcount, our standing, reaction set and
 * backlog together, while the other frames each carry a single piece. Ack and Refused tie back to
 * our own sends through a nonce.
 */
package app.dornetra.shared.chat

/**
 * What the server can say to us.
 */
sealed interface ServerFrame {
    /**
     * The greeting: room window, headcount, our standing, the reaction set
     * and the message backlog.
     */
    data class Hello(
        val opensAt: Long,
        val closesAt: Long,
        val online: Int,
        val you: ChatMember,
        val reactions: List<String>,
        val messages: List<ChatMessage>,
    ) : ServerFrame

    /**
     * Wraps one ChatMessage, whereas Hello delivers a whole list as the backlog.
     */
    data class Message(val message: ChatMessage) : ServerFrame

    /** Our send was accepted; [nonce] is how we find it. */
    data class Ack(val nonce: String, val id: String) : ServerFrame

    /**
     * Our send was turned away. [nonce] and [retryMs] may be absent.
     */
    data class Refused(
        val nonce: String?,
        val code: String,
        val message: String,
        val retryMs: Long?,
    ) : ServerFrame

    /** A moderator pulled these. */
    data class Removed(val ids: List<String>) : ServerFrame

    /** The reaction tally. */
    data class Reactions(val counts: Map<String, Int>) : ServerFrame

    /**
     * Carries a new headcount, the same figure Hello delivers in its online field.
     */
    data class Online(val online: Int) : ServerFrame

    /** Our standing changed mid-stream. */
    data class You(val you: ChatMember) : ServerFrame

    /** The room is gone. */
    data class Closed(val reason: String) : ServerFrame
}
