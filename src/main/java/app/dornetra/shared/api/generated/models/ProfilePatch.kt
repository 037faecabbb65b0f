/*
 * Serializable profile update whose fields all default to null, so callers set only what changes.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class ProfilePatch(
    val name: String? = null,
    val handle: String? = null,
    val colour: Int? = null,
    val pin: String? = null,
    val playlistIds: List<String>? = null
)
