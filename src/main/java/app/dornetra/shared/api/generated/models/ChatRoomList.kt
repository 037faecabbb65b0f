/*
 * Serializable wrapper holding the room list under the JSON key rooms.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatRoomList(
    @SerialName(value = "rooms")
    val rooms: List<ChatRoomListRoomsInner>
)
