/*
 * Holds one serializable profile record, whose handle, playlist IDs and deletion time may be null.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

/**
 * With no default values, decoding requires every key, including the nullable ones and the two
 * private timestamps.
 */
@Serializable
data class Profile(
    val id: String,
    val name: String,
    val handle: String?,
    val colour: Int,
    val owner: Boolean,
    val hasPin: Boolean,
    val playlistIds: List<String>?,
    private val createdAt: Long,
    private val updatedAt: Long,
    val deletedAt: Long?,
    val locked: Boolean,
)
