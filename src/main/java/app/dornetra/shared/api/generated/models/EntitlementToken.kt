package app.dornetra.shared.api.generated.models

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * An entitlement token together with its expiry and claims.
 *
 * @param token The raw token.
 * @param expiresAt Expiry instant.
 */
@Serializable
public data class EntitlementToken(
    val token: String,
    val expiresAt: Instant,
    val claims: EntitlementClaims,
)
