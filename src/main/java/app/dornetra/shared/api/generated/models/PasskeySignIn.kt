/*
 * Serializable pair holding an AuthSession together with its AuthUser.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class PasskeySignIn(
    val session: AuthSession,
    val user: AuthUser
)
