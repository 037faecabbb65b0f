/*
 * Holds one chat participant's record: chat id, name, join instant, report counts and an optional
 * sanction state.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only sanction is nullable; every other field must decode to a non-null value.
 */
@Serializable

data class ChatPeoplePeopleInner(

    @SerialName(value = "chatId") val chatId: kotlin.String,

    @SerialName(value = "name") val name: kotlin.String,

    @SerialName(value = "joinedAt") val joinedAt: kotlin.time.Instant,

    @SerialName(value = "reported") val reported: kotlin.Int,

    @SerialName(value = "openReports") val openReports: kotlin.Int,

    @SerialName(value = "sanction") val sanction: ChatSanctionState?

)
