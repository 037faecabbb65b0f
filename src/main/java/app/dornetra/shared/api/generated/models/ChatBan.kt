/*
 * Serializable chat ban holding an until instant that may be null.
 */
package app.dornetra.shared.api.generated.models

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ChatBan(
    val until: Instant?,
)
