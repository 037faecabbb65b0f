/*
 * Serializable request body whose only field, confirm, can hold just the single enum constant
 * DELETE.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeleteAccountRequest(
    val confirm: Confirm,
) {
    @Serializable
    enum class Confirm(val value: String) {
        /**
         * JSON carries "delete"; any other string fails decoding.
         */
        @SerialName(value = "delete")
        DELETE("delete"),
    }
}
