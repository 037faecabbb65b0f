/*
 * Serializable wrapper whose only field is a RevenueCatWebhookRequestEvent, under event.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class RevenueCatWebhookRequest(
    val event: RevenueCatWebhookRequestEvent
)
