/*
 * Single-blob storage contract; read yields null when nothing is stored.
 */
package app.dornetra.shared.storage

/** Whole-blob persistence, rewritten on each write. */
interface BlobStore {
    fun read(): ByteArray?

    fun write(bytes: ByteArray)

    fun delete()
}
