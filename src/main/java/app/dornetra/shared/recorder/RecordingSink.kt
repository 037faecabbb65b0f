/*
 * Recording code writes, flushes and closes through this interface rather than a file.
 */
package app.dornetra.shared.recorder

/**
 * Where recorded bytes go, so the recording logic can be tested without a filesystem.
 */
interface RecordingSink {
    fun write(bytes: ByteArray, offset: Int, length: Int)
    fun flush()
    fun close()
}
