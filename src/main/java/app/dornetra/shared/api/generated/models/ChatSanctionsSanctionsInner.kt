/*
 * Holds one serializable chat sanction entry with its kind, an optional end instant and a required
 * instant.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatSanctionsSanctionsInner(
    val chatId: kotlin.String,
    val name: kotlin.String?,
    val kind: ChatSanctionsSanctionsInner.Kind,
    val until: kotlin.time.Instant?,
    val reason: kotlin.String?,
    val by: kotlin.String?,
    val at: kotlin.time.Instant
) {
    /**
     * JSON carries the lowercase SerialName strings, and by default an unrecognized kind fails
     * decoding.
     */
    @Serializable
    enum class Kind(val value: kotlin.String) {
        @SerialName("ban") BAN("ban"),
        @SerialName("mute") MUTE("mute");
    }
}
