/*
 * Holds the signed-in account as the backend reports it: identity, plan, trial end, limits, and
 * optional entitlement, profile and locale details.
 */
package app.dornetra.shared.api

import kotlin.time.Instant

/**
 * The fields after limits default to null, so callers may omit them.
 */
data class Me(
    val id: String,
    val email: String,
    val plan: Plan,
    val trialEndsAt: Instant?,
    val limits: Limits,
    /** Active entitlement source; see [ProSource]. */
    val proSource: ProSource? = null,
    /** When the entitlement lapses. */
    private val proExpiresAt: Instant? = null,
    /** The profile this device is acting as. */
    val activeProfile: Profile? = null,
    /** Country code of the account; may be absent. */
    val country: String? = null,
    /** IANA time zone of the account; may be absent. */
    val timeZone: String? = null,
)
