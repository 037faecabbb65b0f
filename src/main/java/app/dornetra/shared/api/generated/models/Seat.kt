/*
 * Models one seat record as an immutable data class that kotlinx.serialization can encode and
 * decode.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

/**
 * Only tile and recording have defaults, so input may omit them; every other property is required
 * when decoding.
 */
@Serializable
data class Seat(
    val id: String,
    val playlistId: String,
    val profileId: String,
    val profileName: String,
    val colour: Int,
    val deviceId: String,
    val deviceName: String,
    val title: String,
    val since: Long,
    val expiresAt: Long,
    val overLimit: Boolean,
    val tile: Int? = null,
    val recording: Boolean? = null,
)
