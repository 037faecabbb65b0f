/*
 * Serializable record of a user's passkey credential; name and createdAt may be absent and then
 * default to null, with createdAt decoded as an Instant.
 */
package app.dornetra.shared.api.generated.models

import kotlin.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName

@Serializable
public data class Passkey(
    public val id: String,
    public val userId: String,
    public val credentialID: String,
    public val deviceType: DeviceType,
    public val backedUp: Boolean,
    public val name: String? = null,
    public val createdAt: Instant? = null,
) {
    /**
     * SerialName maps camelCase wire values such as singleDevice onto these constants, and value
     * keeps the same string.
     */
    @Serializable
    public enum class DeviceType(
        public val `value`: String,
    ) {
        @SerialName(value = "singleDevice")
        SINGLE_DEVICE("singleDevice"),
        @SerialName(value = "multiDevice")
        MULTI_DEVICE("multiDevice"),
    }
}
