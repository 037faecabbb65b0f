/*
 * Wraps a list of chat sanction entries as one serializable body.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class ChatSanctions(
    val sanctions: kotlin.collections.List<ChatSanctionsSanctionsInner>
)
