/*
 * Describes one moderation log entry, decoded with kotlinx.serialization: who acted, when, which
 * action, and optional chat, event, message, text and detail context. The nested Action enum maps
 * each lowercase wire string to a constant and also keeps that string in its value property.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Nullable fields have no defaults, so under default Json settings every key must appear in the
 * input, possibly as null.
 */
@Serializable

data class ChatModLogEntriesInner (

    @SerialName(value = "id")
    val id: kotlin.String,

    @SerialName(value = "at")
    val at: kotlin.time.Instant,

    @SerialName(value = "by")
    val by: kotlin.String,

    @SerialName(value = "action")
    val action: ChatModLogEntriesInner.Action,

    @SerialName(value = "chatId")
    val chatId: kotlin.String?,

    @SerialName(value = "name")
    val name: kotlin.String?,

    @SerialName(value = "eventId")
    val eventId: kotlin.String?,

    @SerialName(value = "eventName")
    val eventName: kotlin.String?,

    @SerialName(value = "messageId")
    val messageId: kotlin.String?,

    @SerialName(value = "text")
    val text: kotlin.String?,

    @SerialName(value = "detail")
    val detail: kotlin.String?

) {

    /**
     * Values: REMOVE,RESTORE,DISMISS,MUTE,BAN,UNBAN
     */

    @Serializable
    enum class Action(val value: kotlin.String) {

        /**
         * Decoding matches the SerialName strings, so any other action string fails under default
         * Json settings.
         */
        @SerialName(value = "remove")
        REMOVE("remove"),

        @SerialName(value = "restore")
        RESTORE("restore"),

        @SerialName(value = "dismiss")
        DISMISS("dismiss"),

        @SerialName(value = "mute")
        MUTE("mute"),

        @SerialName(value = "ban")
        BAN("ban"),

        @SerialName(value = "unban")
        UNBAN("unban");

    }

}
