/*
 * Decides the effective plan from verified token claims, checking account binding and expiry plus
 * a grace window, and says when a refresh is due.
 */
package app.dornetra.shared.entitlement

import app.dornetra.shared.api.Plan
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant

/**
 * The client view of a signed entitlement.
 *
 * * The claims only apply to the account they were issued for; any other
 *   account gets [Plan.Free].
 * * Offline grace is 7 days past `expiresAt`; beyond that the plan is free.
 * * [isStale] once the token is within 6 hours of `expiresAt`.
 */
data class EntitlementClaims(
    /** Account this entitlement is bound to. */
    val account: String,
    /** Device this entitlement was issued for. */
    private val device: String,
    val plan: Plan,
    private val issuedAt: Instant,
    private val expiresAt: Instant,
) {
    /** The effective plan for [account] at [now]; mismatched account or past the grace period -> [Plan.Free]. */
    fun planFor(account: String, now: Instant): Plan {
        if (account != this.account) return Plan.Free
        // With expiresAt at day 10 midnight, the plan holds through day 17 minus an instant; at
        // exactly day 17 midnight the >= check returns Free.
        if (now >= expiresAt + OFFLINE_GRACE) return Plan.Free
        return plan
    }

    /** True once [now] is within [REFRESH_BEFORE] of [expiresAt]. */
    fun isStale(now: Instant): Boolean = now >= expiresAt - REFRESH_BEFORE

    companion object {
        /** 7 days offline grace past expiry, then free. */
        private val OFFLINE_GRACE = 7.days
        /**
         * 1 day / 4 gives 6 hours, so staleness starts well before the grace period ends.
         */
        private val REFRESH_BEFORE = 1.days / 4
    }
}
