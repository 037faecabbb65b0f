/*
 * Serializable enum of trial, subscription and lifetime, each read and written in JSON as its
 * lowercase SerialName string.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ProSource(val value: kotlin.String) {

    @SerialName(value = "trial") TRIAL("trial"),

    @SerialName(value = "subscription") SUBSCRIPTION("subscription"),

    @SerialName(value = "lifetime") LIFETIME("lifetime");

    /**
     * Returns the wire string rather than the constant name.
     */
    override fun toString(): kotlin.String = value

}
