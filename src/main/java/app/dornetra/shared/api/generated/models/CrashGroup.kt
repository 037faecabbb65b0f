package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

/**
 * Aggregated crash signature.
 *
 * @param signature Cluster key of the group.
 * @param exceptionType Exception type.
 * @param causeTypes Exception types of the cause chain.
 * @param frames Stack frames.
 * @param count Number of crashes in this group.
 * @param fatal Number of fatal crashes.
 * @param accounts Distinct accounts affected.
 * @param platforms Platforms seen.
 * @param appVersions Distinct app versions seen.
 * @param firstSeen Earliest occurrence.
 * @param lastSeen Most recent occurrence.
 * @param kind Representative crash kind.
 * @param message Representative message.
 * @param screen Representative in-app location, or null.
 */
@Serializable
data class CrashGroup (
    val signature: kotlin.String,

    val exceptionType: kotlin.String,

    val causeTypes: kotlin.collections.List<kotlin.String>,

    val frames: kotlin.collections.List<kotlin.String>,

    val count: kotlin.Int,

    val fatal: kotlin.Int,

    val accounts: kotlin.Int,

    val platforms: kotlin.collections.List<kotlin.String>,

    val appVersions: kotlin.collections.List<kotlin.String>,

    val firstSeen: kotlin.time.Instant,

    val lastSeen: kotlin.time.Instant,

    val kind: CrashReportKind? = null,

    val message: kotlin.String? = null,

    val screen: kotlin.String? = null,

)
