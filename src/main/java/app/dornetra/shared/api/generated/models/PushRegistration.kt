/*
 * Serializable push registration pairing a provider with whether alerts are active.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PushRegistration(
    val provider: Provider,
    val alertsActive: Boolean
) {
    @Serializable
    enum class Provider(val value: String) {
        /**
         * Serializes as lowercase "fcm" instead of the constant name.
         */
        @SerialName("fcm")
        FCM("fcm")
    }
}
