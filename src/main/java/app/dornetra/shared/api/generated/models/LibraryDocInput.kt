/*
 * Serializable payload with a free-form JsonObject and a Long updatedAt, like LibraryDoc without
 * its key.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
public data class LibraryDocInput(
    val `data`: JsonObject,
    val updatedAt: Long,
)
