package app.dornetra.shared.xtream

import kotlin.time.Instant

/**
 * The account standing read from a login (`user_info` and `server_info.timezone`). Only
 * [status] is checked by the client; the rest is reported as the provider gives it.
 */
data class XtreamAccount(
    val status: XtreamAccountStatus,
    val expiry: Instant?,
    val maxConnections: Int?,
    val activeConnections: Int?,
    val isTrial: Boolean,
    val allowedOutputFormats: List<String>,
    val serverTimezone: String?,
)
