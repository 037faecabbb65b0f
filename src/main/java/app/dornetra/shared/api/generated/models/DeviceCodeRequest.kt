/*
 * Serializable request body holding a client id, written under the key client_id, and an optional
 * scope that defaults to null when left out.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
public data class DeviceCodeRequest(
    /** Client id of the requesting app. */
    @SerialName("client_id")
    val clientId: ClientId,
    val scope: String? = null,
) {
    /**
     * Client id of the requesting app, serialized as its platform string.
     */
    @Serializable
    public enum class ClientId(
        public val `value`: String,
    ) {
        /**
         * Each SerialName matches its entry's value string, so the serialized form and value
         * agree, and renaming a constant leaves the wire name unchanged.
         */
        @SerialName("dornetra-android")
        DORNETRA_MINUS_ANDROID("dornetra-android"),
        @SerialName("dornetra-androidtv")
        DORNETRA_MINUS_ANDROIDTV("dornetra-androidtv"),
        @SerialName("dornetra-windows")
        DORNETRA_MINUS_WINDOWS("dornetra-windows"),
        @SerialName("dornetra-macos")
        DORNETRA_MINUS_MACOS("dornetra-macos"),
    }
}
