/*
 * Serializable follow record with timestamps; a missing deletedAt decodes as null.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class FollowRecordInput(
    val entityId: String,
    val createdAt: Long,
    val updatedAt: Long,
    val deletedAt: Long? = null,
)
