/*
 * Holds one reported chat message as read from JSON, pairing the message's event, chat and message
 * identifiers with its report count, reasons and report times, plus optional hidden and sanction
 * state.
 */
package app.dornetra.shared.api.generated.models

import kotlin.time.Instant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when any of the first eight properties is missing, since they have no defaults;
 * the last four become null when absent.
 */
@Serializable

data class ChatReportListReportsInner (

    @SerialName(value = "eventId")
    val eventId: String,

    @SerialName(value = "messageId")
    val messageId: String,

    @SerialName(value = "chatId")
    val chatId: String,

    @SerialName(value = "name")
    val name: String,

    @SerialName(value = "text")
    val text: String,

    @SerialName(value = "reasons")
    val reasons: kotlin.collections.List<kotlin.String>,

    @SerialName(value = "reports")
    val reports: kotlin.Int,

    @SerialName(value = "firstReportedAt")
    val firstReportedAt: Instant,

    @SerialName(value = "lastReportedAt")
    val lastReportedAt: Instant? = null,

    @SerialName(value = "eventName")
    val eventName: kotlin.String? = null,

    @SerialName(value = "hidden")
    val hidden: kotlin.Boolean? = null,

    @SerialName(value = "sanction")
    val sanction: ChatSanctionState? = null

)
