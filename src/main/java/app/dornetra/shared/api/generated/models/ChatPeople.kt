/*
 * Wraps the JSON "people" array so kotlinx.serialization decodes it into ChatPeoplePeopleInner
 * entries.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable

data class ChatPeople(

    @SerialName(value = "people") val people: kotlin.collections.List<ChatPeoplePeopleInner>

)
