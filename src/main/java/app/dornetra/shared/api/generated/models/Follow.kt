/*
 * Serializable record linking an id to an embedded SportsEntity, with Long timestamps, a nullable
 * deletedAt and a locked flag.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class Follow(
    val id: String,

    val entityId: String,

    val entity: SportsEntity,

    val createdAt: Long,

    val updatedAt: Long,

    val deletedAt: Long?,

    val locked: Boolean
)
