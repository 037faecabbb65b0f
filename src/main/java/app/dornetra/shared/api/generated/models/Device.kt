/*
 * Serializable record of one device: an optional app version, a current flag and two timestamps.
 */
package app.dornetra.shared.api.generated.models

import kotlin.time.Instant
import kotlinx.serialization.Serializable

@Serializable
public data class Device(
    val id: String,
    val name: String,
    val platform: String,
    val appVersion: String?,
    val current: Boolean,
    val createdAt: Instant,
    val lastSeenAt: Instant,
)
