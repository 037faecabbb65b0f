/*
 * Carries numeric limits mapped to JSON: devices is a non-null Int, the other three accept null,
 * and profiles alone defaults to null.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Suppress("unused")
@Serializable
data class Limits(

    @SerialName(value = "playlists")
    val playlists: Int?,
    @SerialName(value = "follows")
    val follows: Int?,
    @SerialName(value = "devices")
    val devices: Int,
    @SerialName(value = "profiles")
    val profiles: Int? = null
)
