/*
 * Keeps recording files as byte buffers in a map keyed by name, so tests can inspect what was
 * written and deleted. free is mutable so tests can exercise the space check, including an unknown
 * amount.
 */
package app.dornetra.shared.recorder

import java.io.ByteArrayOutputStream
import java.util.concurrent.ConcurrentHashMap

/** Recording storage kept in memory, as a host without a filesystem would supply it. */
internal class MemoryRecordingFiles(var free: Long? = 100L * 1024 * 1024 * 1024) : RecordingFiles {
    val data = ConcurrentHashMap<String, ByteArrayOutputStream>()
    /**
     * Every delete call is logged here in call order, null names included.
     */
    val deleted = mutableListOf<String?>()
    override val place = "memory"

    override fun sink(name: String, append: Boolean): RecordingSink {
        // Appending reuses the named buffer. Otherwise a new buffer replaces it.
        val out = if (append) data.getOrPut(name) { ByteArrayOutputStream() } else ByteArrayOutputStream().also { data[name] = it }
        return object : RecordingSink {
            /**
             * Writes lock the buffer, and size takes the same lock, so a size read from another
             * thread sees whole writes.
             */
            override fun write(bytes: ByteArray, offset: Int, length: Int) = synchronized(out) { out.write(bytes, offset, length) }
            override fun flush() {}
            override fun close() {}
        }
    }

    override fun size(name: String): Long? = data[name]?.let { synchronized(it) { it.size().toLong() } }
    override fun delete(name: String?) { deleted += name; data.remove(name) }
    override fun freeBytes(): Long? = free
    override fun playUrl(name: String): String? = if (data.containsKey(name)) "file:///rec/$name" else null
}
