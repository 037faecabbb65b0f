/*
 * Keeps unsent crash reports as one JSON array in a blob store. Each call reads and decodes the
 * whole list, and add and remove rewrite the full list through save.
 */
package app.dornetra.shared.crash

import app.dornetra.shared.storage.BlobStore
import kotlinx.serialization.json.Json

/**
 * Reports that were collected but are not yet confirmed sent.
 *
 * They are kept in a [BlobStore] so they outlive the process that produced
 * them. The queue keeps only the most recent [MAX_REPORTS].
 */
class CrashQueue(private val blob: BlobStore) {

    /** Queued reports, oldest first. Unreadable storage is treated as empty. */
    fun pending(): List<CrashReport> = try {
        // A missing blob reads as null and becomes an empty list. A decode error falls to the
        // catch, so one corrupt blob hides every queued report.
        blob.read()?.decodeToString()?.let { json.decodeFromString<List<CrashReport>>(it) } ?: emptyList()
    } catch (e: Exception) {
        emptyList()
    }

    /** Queue [report], keeping only the most recent [MAX_REPORTS]. */
    fun add(report: CrashReport) = save((pending() + report).takeLast(MAX_REPORTS))

    /** Drop [sent] from the queue. */
    fun remove(sent: Collection<CrashReport>) = save(pending() - sent.toSet())

    /** Writes [reports], or deletes the blob when there are none; failures are ignored. */
    private fun save(reports: List<CrashReport>) {
        try {
            // An empty list deletes the blob rather than writing "[]", so removing the last report
            // leaves nothing stored.
            if (reports.isEmpty()) blob.delete()
            else blob.write(json.encodeToString(reports).encodeToByteArray())
        } catch (e: Exception) {
        }
    }

    companion object {
        /**
         * Once ten reports are queued, each add drops the oldest through takeLast.
         */
        private const val MAX_REPORTS = 10

        private val json = Json { ignoreUnknownKeys = true }
    }
}
