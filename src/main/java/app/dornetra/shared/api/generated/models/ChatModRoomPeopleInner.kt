package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A participant row in a room. `colour` is nullable.
 *
 * @param sockets Live connection count in the room.
 * @param mutedUntil Optional; omitted when null.
 */
@Serializable
data class ChatModRoomPeopleInner (

    @SerialName("chatId")
    val chatId: kotlin.String,

    @SerialName("name")
    val name: kotlin.String,

    @SerialName("colour")
    val colour: kotlin.Int?,

    @SerialName("pro")
    val pro: kotlin.Boolean,

    /* Live connection count in the room. */
    @SerialName("sockets")
    val sockets: kotlin.Int,

    @SerialName("sanction")
    val sanction: ChatSanctionState?,

    /* Optional; omitted when null. */
    @SerialName("mutedUntil")
    val mutedUntil: kotlin.Int? = null

)
