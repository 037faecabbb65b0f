/*
 * Carries an email and its otp value together as one serializable object.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class SignInCodeVerify(
    val email: String,
    val otp: String,
)
