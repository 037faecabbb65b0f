/*
 * Holds one crash report payload for kotlinx serialization, built from four required fields:
 * exception type, frames, fatality and occurrence time.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

/**
 * Each of the nine context fields defaults to null, so a report can be built from the first four
 * arguments alone.
 */
@Serializable
data class CrashReportInput(
    val exceptionType: String,
    val frames: List<String>,
    val fatal: Boolean,
    val occurredAt: Long,
    val causeTypes: List<String>? = null,
    val thread: String? = null,
    val osVersion: String? = null,
    val kind: CrashReportKind? = null,
    val message: String? = null,
    val screen: String? = null,
    val device: String? = null,
    val logs: List<String>? = null,
    val note: String? = null
)
