package app.dornetra.shared.chat

/**
 * The connection machine.
 */
enum class Connection {
    /** First dial. */
    Connecting,

    /** Handshake landed; frames are flowing. */
    Live,

    /** The link dropped; dialling again. */
    Reconnecting,

    /** The room is closed. */
    Closed,

    /** The user was banned from this room. */
    Banned,
}
