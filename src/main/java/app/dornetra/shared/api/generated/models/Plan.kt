/*
 * Serializable enum of plan tiers; JSON names and toString both yield the lowercase value string.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Plan(val value: String) {

    @SerialName("free")
    FREE("free"),

    @SerialName("pro")
    PRO("pro")

    ;

    override fun toString(): String = value
}
