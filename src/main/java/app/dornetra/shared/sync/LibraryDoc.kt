package app.dornetra.shared.sync

import kotlinx.serialization.json.JsonObject

/**
 * Wire form of one stored library document. The server stores opaque
 * documents keyed by library; this is the Kotlin side of that contract.
 */
public data class LibraryDoc(
    val key: String,
    val data: JsonObject,
    val updatedAt: Long,
)
