/*
 * Wraps the moderation log's "entries" JSON array as a list of entry records.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable

data class ChatModLog (

    @SerialName(value = "entries")
    val propertyEntries: kotlin.collections.List<ChatModLogEntriesInner>
)
