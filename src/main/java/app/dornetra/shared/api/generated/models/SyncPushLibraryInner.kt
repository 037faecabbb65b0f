/*
 * Serializable record holding a LibraryKey, free-form JSON object data and a Long updatedAt value.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
data class SyncPushLibraryInner(
    val data: JsonObject,

    val updatedAt: Long,

    val key: LibraryKey
)
