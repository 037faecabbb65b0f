/*
 * Colour pair stored as Ints: primary is always present, and secondary may be null.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Colours(
    @SerialName(value = "primary")
    val primary: Int,
    @SerialName(value = "secondary")
    val secondary: Int?,
)
