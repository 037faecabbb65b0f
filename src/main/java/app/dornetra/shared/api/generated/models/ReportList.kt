/*
 * Serializable pairing of a since Instant with a StoredReport list.
 */
package app.dornetra.shared.api.generated.models

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ReportList(
    val since: Instant,
    val reports: List<StoredReport>
)
