/*
 * Bundles a moderated room's event, online count, messages and people into one serializable value.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable data class ChatModRoom(
    val event: ChatModRoomEvent, val online: Int,
    val messages: List<ChatModMessage>,
    val people: List<ChatModRoomPeopleInner>
)
