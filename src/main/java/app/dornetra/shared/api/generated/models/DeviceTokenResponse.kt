/*
 * Models the JSON body returned when a device token is issued, mapping snake_case keys such as
 * access_token and expires_in onto Kotlin properties through kotlinx.serialization; scope may be
 * missing and then defaults to null.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response from device token issuance.
 *
 * @param accessToken Bearer token for authenticated requests
 * @param expiresIn Token lifetime in seconds
 */
@Serializable

data class DeviceTokenResponse (

    @SerialName(value = "access_token")
    val accessToken: kotlin.String,

    @SerialName(value = "token_type")
    val tokenType: DeviceTokenResponse.TokenType,

    @SerialName(value = "expires_in")
    val expiresIn: kotlin.Int,

    @SerialName(value = "scope")
    val scope: kotlin.String? = null

) {

    /**
     * Values: BEARER
     */
    @Serializable
    enum class TokenType(private val value: kotlin.String) {
        /**
         * BEARER is the only constant, and its SerialName matches the exact text "Bearer", so by
         * default any other token_type value fails decoding.
         */
        @SerialName(value = "Bearer") BEARER("Bearer");
    }

}
