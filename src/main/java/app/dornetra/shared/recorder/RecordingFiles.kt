/*
 * Declares per-platform recording storage, where one file name opens a sink and later looks up
 * that file's size, playback URL or deletion, alongside volume-wide free space.
 */
package app.dornetra.shared.recorder

/** Per-platform file sink factory + location + size queries. */
interface RecordingFiles {
    /** Human-readable location of the recordings. */
    val place: String

    /**
     * Opens a writer for the named file; the append flag is passed through as given.
     */
    fun sink(name: String, append: Boolean): RecordingSink
    /** Current size of an existing file, null if absent. */
    fun size(name: String): Long?
    fun delete(name: String?)

    /** Free bytes on the recording volume, null if unknown. */
    fun freeBytes(): Long?

    /** Playback URL for a finished recording, or null. */
    fun playUrl(name: String): String?
}
