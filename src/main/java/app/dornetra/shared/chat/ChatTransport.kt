package app.dornetra.shared.chat

/**
 * Where frames actually travel.
 */
interface ChatTransport {

    /**
     * Open the room for [eventId].
     */
    suspend fun open(eventId: String): ChatSocket
}
