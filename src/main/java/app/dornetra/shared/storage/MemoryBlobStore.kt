/*
 * Keeps the blob in a field, holding the caller's array itself rather than a copy.
 */
package app.dornetra.shared.storage

/** In memory `BlobStore`. */
class MemoryBlobStore : BlobStore {
    private var bytes: ByteArray? = null

    override fun read(): ByteArray? = bytes

    override fun write(bytes: ByteArray) {
        this.bytes = bytes
    }

    override fun delete() {
        bytes = null
    }
}
