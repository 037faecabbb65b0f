/*
 * Serializable model holding two strings, an id and a signature, for an accepted crash report.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class CrashReportAccepted(
    val id: String,
    val signature: String,
)
