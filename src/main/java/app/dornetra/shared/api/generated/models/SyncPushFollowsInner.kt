/*
 * Serializable follow entry for a sync push; every field is required except deletedAt, which
 * defaults to null.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class SyncPushFollowsInner (

    val entityId: kotlin.String,

    val createdAt: kotlin.Long,

    val updatedAt: kotlin.Long,

    val id: kotlin.String,

    val deletedAt: kotlin.Long? = null

)
