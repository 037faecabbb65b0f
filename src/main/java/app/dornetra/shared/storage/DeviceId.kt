/*
 * Returns the stored id if the blob holds non-blank text; otherwise it makes a random UUID and
 * tries to store it.
 */
package app.dornetra.shared.storage

import kotlin.uuid.Uuid

/**
 * A stable random id for this device, kept in [blob].
 *
 * Not a hardware serial, so it survives a restart but not a data wipe.
 */
fun deviceId(blob: BlobStore): String {
    blob.read()?.let {
        val existing = it.decodeToString()
        if (existing.isNotBlank()) return existing
    }
    val fresh = Uuid.random().toString()
    try {
        // If this write fails, the next call generates a different id.
        blob.write(fresh.encodeToByteArray())
    } catch (_: Exception) {
        // Not persisting is recoverable; the id still serves this run.
    }
    return fresh
}
