/*
 * Decodes a handle availability check: a required available flag and an optional reason that stays
 * null when absent.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CheckHandle200Response(
    @SerialName(value = "available")
    val available: Boolean,
    @SerialName(value = "reason")
    val reason: Reason? = null,
) {
    /**
     * Values: taken,reserved,not_allowed
     */
    @Serializable
    enum class Reason(val value: kotlin.String) {
        /**
         * Each constant's SerialName matches its value, so the wire string decodes directly.
         */
        @SerialName(value = "taken") TAKEN("taken"),
        @SerialName(value = "reserved") RESERVED("reserved"),
        @SerialName(value = "not_allowed") NOT_ALLOWED("not_allowed"),
    }
}
