package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

/**
 * Error payload for authentication failures
 */
@Serializable
data class AuthError (
    /* Error code */
    val code: String? = null,

    /* Error description */
    val message: String? = null
)
