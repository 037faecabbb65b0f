/*
 * Holds the JSON reply to an OAuth device authorization request, mapping its snake_case keys to
 * Kotlin properties with kotlinx.serialization.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All six properties are non-null and have no defaults, so decoding fails if any key is absent.
 */
@Serializable

data class DeviceCodeResponse (

    @SerialName("device_code")
    val deviceCode: kotlin.String,

    @SerialName("user_code")
    val userCode: kotlin.String,

    @SerialName("verification_uri")
    val verificationUri: kotlin.String,

    @SerialName("verification_uri_complete")
    val verificationUriComplete: kotlin.String,

    @SerialName("expires_in")
    val expiresIn: kotlin.Int,

    @SerialName("interval")
    val interval: kotlin.Int

)
