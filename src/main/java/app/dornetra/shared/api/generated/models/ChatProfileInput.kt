/*
 * Serializable name and nullable team id, plus an acceptRules flag that defaults to null; unlike
 * ChatProfile it has no chat id or colour.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class ChatProfileInput(
    val name: String,
    val teamId: String?,
    // Optional; left out of the encoded form while null unless defaults are encoded.
    val acceptRules: Boolean? = null,
)
