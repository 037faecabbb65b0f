/*
 * Decodes a RevenueCat webhook event: type and app_user_id must be present, and a missing id
 * becomes null.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable

data class RevenueCatWebhookRequestEvent(
    @SerialName(value = "type") val type: String,
    @SerialName(value = "app_user_id") val appUserId: String,
    @SerialName(value = "id") val id: String? = null,

)
