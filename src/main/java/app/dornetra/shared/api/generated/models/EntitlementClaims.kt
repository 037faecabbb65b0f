package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * @param sub User ID
 * @param device Device ID
 * @param iat Issued at (unix seconds)
 * @param exp Expires at (unix seconds)
 */
@Serializable

data class EntitlementClaims (

    val sub: kotlin.String,

    val device: kotlin.String,

    @SerialName(value = "plan")
    val plan: Plan,

    val iat: kotlin.Int,

    val exp: kotlin.Int

)
