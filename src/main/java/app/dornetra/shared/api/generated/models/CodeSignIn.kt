/*
 * Sign-in result pairing a required token string with a required AuthUser, serialized by
 * kotlinx.serialization.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CodeSignIn(
    @SerialName(value = "token")
    val token: String,
    @SerialName(value = "user")
    val user: AuthUser,
)
