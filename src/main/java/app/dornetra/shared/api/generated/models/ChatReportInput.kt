/*
 * Describes a report against one chat message in one event, serialized with kotlinx.serialization,
 * where the reason must be one of six fixed values.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatReportInput (

    val eventId: String,

    val messageId: String,

    val reason: Reason

) {

    /**
     * Values: SPAM,ABUSE,HATE,SEXUAL,SPOILER,OTHER
     */
    @Serializable
    enum class Reason(val value: kotlin.String) {
        /**
         * SerialName sets the lowercase text read from and written to JSON, and value holds the
         * same text for direct use in code.
         */
        @SerialName(value = "spam") SPAM("spam"),
        @SerialName(value = "abuse") ABUSE("abuse"),
        @SerialName(value = "hate") HATE("hate"),
        @SerialName(value = "sexual") SEXUAL("sexual"),
        @SerialName(value = "spoiler") SPOILER("spoiler"),
        @SerialName(value = "other") OTHER("other");
    }

}
