/*
 * Wraps a list of chat report entries for serialization as one object.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class ChatReportList (

    val reports: List<ChatReportListReportsInner>

)
