/*
 * Serializable document pairing a LibraryKey with a free-form JsonObject and a Long updatedAt
 * value.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
public data class LibraryDoc(
    val key: LibraryKey,
    val `data`: JsonObject,
    val updatedAt: Long,
)
