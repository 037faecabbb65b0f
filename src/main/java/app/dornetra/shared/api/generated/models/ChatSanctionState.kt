/*
 * Models a chat sanction, a ban or mute, with an optional end instant and reason, for kotlinx
 * serialization.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable

data class ChatSanctionState (
    val kind: ChatSanctionState.Kind,
    val until: kotlin.time.Instant?,
    val reason: kotlin.String? = null
) {

    /**
     * Values: BAN,MUTE
     */
    @Serializable
    enum class Kind(val value: kotlin.String) {
        /**
         * SerialName sets the lowercase string used in serialized form, the same text held in
         * value.
         */
        @SerialName(value = "ban")
        BAN("ban"),
        @SerialName(value = "mute")
        MUTE("mute");
    }
}
