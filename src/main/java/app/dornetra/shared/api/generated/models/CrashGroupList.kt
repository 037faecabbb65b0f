/*
 * Serializable model pairing a list of crash groups with a since timestamp.
 */
package app.dornetra.shared.api.generated.models

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class CrashGroupList(
    val since: Instant,
    val groups: List<CrashGroup>,
)
