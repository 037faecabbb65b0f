/*
 * Keeps one blob in a single file and replaces it whole on each write by writing a temporary
 * sibling file and then moving it over the target.
 */
package app.dornetra.shared.storage

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

class AtomicFileBlobStore(private val file: File) : BlobStore {
    /**
     * A missing path or a directory reads as null, not an error.
     */
    override fun read(): ByteArray? = if (file.isFile) file.readBytes() else null

    override fun write(bytes: ByteArray) {
        file.parentFile?.mkdirs()
        // Same directory, so the move stays on one file system; settings.json gets
        // settings.json.tmp.
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeBytes(bytes)
        try {
            // ATOMIC_MOVE renames over the old file, so a reader never
            // sees a half written one.
            Files.move(
                tmp.toPath(),
                file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // Still replaces the file, but the replacement is no longer atomic.
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    override fun delete() {
        file.delete()
    }
}
