/*
 * Wraps a JSON body whose devices key holds a list of Device models.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Suppress("unused")
@Serializable
data class ListDevices200Response(

    @SerialName(value = "devices")
    val devices: List<Device>
)
