/*
 * Carries the body a device sends when polling to exchange its device code for a token, serialized
 * with snake_case keys.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Typing the grant type as a one-value enum means only that value can be encoded.
 */
@Serializable

data class DeviceTokenRequest (

    @SerialName("grant_type")
    val grantType: DeviceTokenRequest.GrantType,

    @SerialName("device_code")
    val deviceCode: kotlin.String,

    @SerialName("client_id")
    val clientId: kotlin.String

) {

    /**
     * Values: URN_COLON_IETF_COLON_PARAMS_COLON_OAUTH_COLON_GRANT_MINUS_TYPE_COLON_DEVICE_CODE
     */
    @Serializable
    enum class GrantType(val value: kotlin.String) {
        /**
         * SerialName makes the JSON carry the URN string rather than the constant name, and value
         * keeps the same string for use outside serialization.
         */
        @SerialName("urn:ietf:params:oauth:grant-type:device_code") URN_COLON_IETF_COLON_PARAMS_COLON_OAUTH_COLON_GRANT_MINUS_TYPE_COLON_DEVICE_CODE("urn:ietf:params:oauth:grant-type:device_code");
    }

}
