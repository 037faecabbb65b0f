/*
 * Serializable request body pairing a push token string with its provider, where the nested
 * provider enum admits only FCM.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Suppress(
    "ArrayInDataClass",
    "EnumEntryName",
    "RemoveRedundantQualifierName",
    "UnusedImport"
)
@Serializable
public data class PushTokenInput(
    public val provider: Provider,
    public val token: String,
) {
    /**
     *
     * Values: FCM
     */
    @Serializable
    public enum class Provider(
        public val `value`: kotlin.String,
    ) {
        /**
         * JSON carries the lowercase wire name fcm, not the Kotlin constant name.
         */
        @SerialName(value = "fcm")
        FCM("fcm"),
    }
}
