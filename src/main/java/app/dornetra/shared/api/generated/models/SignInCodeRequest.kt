/*
 * Serializable request body that pairs an email with a sign-in Type enum.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@Suppress("unused")
data class SignInCodeRequest(
    val email: kotlin.String,
    val type: Type,
) {
    @Suppress("EnumEntryName", "ktlint:standard:enum-entry-name-case")
    @Serializable
    enum class Type(val value: kotlin.String) {
        /**
         * Serialization writes the SerialName string, and the value property holds the same text
         * separately.
         */
        @SerialName(value = "sign-in") SIGN_MINUS_IN("sign-in"),
    }
}
