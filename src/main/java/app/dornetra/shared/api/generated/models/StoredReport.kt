package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable
import kotlin.time.Instant

/** A persisted crash report. */
@Serializable
public data class StoredReport(
    public val id: String,
    public val signature: String,
    public val kind: CrashReportKind,
    public val platform: String,
    public val appVersion: String,
    public val exceptionType: String,
    public val causeTypes: List<String>,
    public val frames: List<String>,
    public val fatal: Boolean,
    public val logs: List<String>,
    public val occurredAt: Instant,
    public val createdAt: Instant,
    public val userId: String,
    public val osVersion: String? = null,
    public val device: String? = null,
    public val deviceId: String? = null,
    public val thread: String? = null,
    public val message: String? = null,
    public val screen: String? = null,
    public val note: String? = null,
    public val email: String? = null,
)
