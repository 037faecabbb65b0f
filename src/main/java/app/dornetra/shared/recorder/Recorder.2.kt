/*
 * Keeps the list of recordings and the preferences in one state flow, read once from the store,
 * and handles queueing, cancelling, stopping, extending and deleting. schedule runs its checks on
 * the caller's thread, adds the entry, then launches tick on a background scope. cancel, stop and
 * delete also run on that scope, and each recording's job is kept by id in jobs. A recording's job
 * is cancelled before its entry is dropped.
 */
package app.dornetra.shared.recorder

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class Recorder(
    private val files: RecordingFiles,
    store: RecorderStore,
    isPro: () -> Boolean,
    private val clock: Clock = Clock.System,
    private val newId: () -> String = { Uuid.random().toString() },
) {

    var isPro: () -> Boolean = isPro
        private set

    // Read from the store only once, when the Recorder is built; later changes go through edit,
    // update or doc.update.
    private val doc = MutableStateFlow(store.read())

    // SupervisorJob keeps one failed coroutine from cancelling the others on this scope.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val jobs = HashMap<String, Job>()

    /** Queue [entry], up-front. Throws [ScheduleProblem] — **including the free-space check**. */
    fun schedule(entry: RecordingEntry): RecordingEntry {
        if (!isPro()) throw ScheduleProblem.NotPro()
        val now = clock.now().toEpochMilliseconds()
        if (entry.source == RecordingSource.Live) {
            // A Live entry whose end is now or earlier is refused, so to = 1000 with now = 1000
            // throws AlreadyOver.
            if (entry.to <= now) throw ScheduleProblem.AlreadyOver()
        }
        // Reject a second recording of an event that is already running or upcoming.
        if (doc.value.recordings.any {
                it.eventId == entry.eventId && (it.isActive || it.isUpcoming)
            }) throw ScheduleProblem.AlreadyRecorded()
        // Example: an estimate of 1_000_000_000 bytes needs 1_524_288_000, so free = 1_200_000_000
        // throws NoRoom.
        val free = files.freeBytes()
        // Estimated size plus 500 MiB of headroom.
        val needed = RecordingPlan.estimatedBytes(entry) + 524_288_000L
        // null free = "unknown" → never a NoRoom. A real number is enforced.
        if (free != null && free < needed) throw ScheduleProblem.NoRoom(needed, free)

        // The new entry is appended and the whole list is reordered, so its place depends on
        // orderedByDemand and not on when it was added.
        edit { list -> RecordingPlan.orderedByDemand(list + entry) }
        scope.launch { tick() }
        return entry
    }

    /** A fresh id for [schedule]. */
    fun newId(): String = newId.invoke()

    /** Cancel: drop a queued recording, or end a running one. */
    fun cancel(id: String) {
        scope.launch {
            val e = entry(id) ?: return@launch
            // A Waiting entry that has already written bytes counts as started, so it is stopped
            // and kept rather than dropped.
            val neverStarted =
                e.status == RecordingStatus.Scheduled ||
                    (e.status == RecordingStatus.Waiting && e.bytes == 0L)
            if (neverStarted) {
                // The job is cancelled and joined first, so it has ended before its entry is
                // removed.
                jobs.remove(id)?.cancelAndJoin()
                edit { it.filterNot { r -> r.id == id } }
                tellHost()
            } else {
                stopNow(id)
            }
        }
    }

    /** Stop the running recording [id] now. */
    fun stop(id: String) {
        scope.launch { stopNow(id) }
    }

    private fun stopNow(id: String) {
        // The entry is marked Completed before its job is cancelled.
        update(id) { it.copy(status = RecordingStatus.Completed, finishedAt = clock.now().toEpochMilliseconds()) }
        jobs[id]?.cancel()
    }

    /** Extend a Live recording's end by [by]. */
    fun extend(id: String, by: Duration = 15.minutes) = update(id) { e ->
        if (e.source != RecordingSource.Live) return@update e
        // Only Live entries change; the status goes back to Scheduled and the end moves later, so
        // 60 000 ms with the default 15 minutes becomes 960 000 ms.
        e.copy(status = RecordingStatus.Scheduled, to = e.to + by.inWholeMilliseconds)
    }

    /**
     * Delete: forget the entry AND remove its file. Works for any id in
     * [RecorderDocument.recordings].
     */
    fun delete(id: String) {
        scope.launch {
            val e = entry(id) ?: return@launch
            remove(e)
        }
    }

    private suspend fun remove(e: RecordingEntry) {
        jobs.remove(e.id)?.cancelAndJoin()
        // Forget the entry first, so the row is gone even if the file delete throws.
        edit { it.filterNot { r -> r.id == e.id } }
        // A failed file delete is swallowed, so tellHost still runs.
        runCatching { files.delete(e.file) }
        tellHost()
    }

    /** Mark a recording as watched (clears its completion badge). */
    fun markWatched(id: String) = update(id) { it.copy(completionBadge = false) }

    /** Change a preference. */
    fun setPrefs(change: (RecorderPrefs) -> RecorderPrefs) {
        doc.update { it.copy(prefs = change(it.prefs)) }
        save()
    }

    /** Resolve a recording's playback URL via the host. */
    fun playUrl(entry: RecordingEntry): String = files.playUrl(entry.file)

    /** Live free space, in bytes, or null when the host cannot measure it. */
    fun freeBytes(): Long? = files.freeBytes()
}
