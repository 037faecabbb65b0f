package app.dornetra.shared.api.generated.models

import kotlin.time.Instant
import kotlinx.serialization.Serializable

/**
 * Authenticated session
 */
@Serializable
data class AuthSession (
    val id: String,

    val token: String,

    val userId: String,

    val expiresAt: Instant
)
