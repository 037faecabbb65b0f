/*
 * Keeps the reminder list in memory and mirrors every change to a BlobStore as one JSON document.
 * The constructor loads the stored document once and falls back to an empty one if the blob is
 * missing or fails to decode. Each suspend method holds the mutex, builds a new document from the
 * current one and passes it to persist. persist updates the field and the StateFlow before
 * attempting the write. has, find, lastLead and nextAt take no lock and read whatever document was
 * last assigned.
 */
package app.dornetra.shared.guide

import app.dornetra.shared.epg.Programme
import app.dornetra.shared.storage.BlobStore
import kotlin.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Reminder store. Holds the whole reminder set in a single JSON blob,
 * exposes it through [has], [find], [all] and [nextAt], and persists every
 * change through [BlobStore].
 */
class GuideReminders(private val blob: BlobStore) {

    private val mutex = Mutex()
    /**
     * load() runs during construction and must come before _all, whose initial value reads doc.
     */
    private var doc: RemindersDocument = load()

    private val _all = MutableStateFlow(doc.reminders)
    val all: StateFlow<List<GuideReminder>> = _all.asStateFlow()

    /** The most recently used lead time. */
    val lastLead: Int get() = doc.lastLead

    /** Whether any reminder is set for this specific programme on this channel. */
    fun has(channelId: String, programme: Programme): Boolean =
        _all.value.any { it.isFor(channelId, programme) }

    /**
     * Returns the first reminder with a matching id, or null if none matches.
     */
    fun find(id: String): GuideReminder? = _all.value.firstOrNull { it.id == id }

    /** Set a reminder for a specific episode. Also remembers [lead] as the last used lead time. */
    suspend fun add(
        channelId: String,
        channelName: String,
        programme: Programme,
        lead: Int,
    ): GuideReminder = mutex.withLock {
        val reminder = GuideReminder(
            channelId,
            channelName,
            programme.channelId.takeIf { it.isNotBlank() },
            programme.title,
            programme.start.epochSeconds,
            programme.stop.epochSeconds,
            lead,
        )
        // Replaces any reminder with the same id; keeps at most 200, earliest first.
        val kept = doc.reminders.filterNot { it.id == reminder.id }
        // Sorting by startSeconds before take(200) keeps the 200 earliest starts. If 200 earlier
        // reminders already exist, the returned reminder is not kept in the list.
        persist(
            doc.copy(
                reminders = sorted(kept + reminder).take(200),
                lastLead = lead,
            ),
        )
        reminder
    }

    suspend fun remove(id: String) = mutex.withLock {
        // An unknown id leaves the list unchanged, but the document is still written.
        persist(doc.copy(reminders = doc.reminders.filterNot { it.id == id }))
    }

    /** Change how early a reminder fires and mark it as not yet fired. */
    suspend fun setLead(id: String, lead: Int) = mutex.withLock {
        // Even when no reminder has this id, lastLead is updated and the document is written.
        persist(
            doc.copy(
                reminders = doc.reminders.map { if (it.id != id) it else it.copy(leadMinutes = lead, fired = false) },
                lastLead = lead,
            ),
        )
    }

    /**
     * Returns the reminders due at [now]. They are marked
     * [GuideReminder.fired], pruned reminders are dropped, and the result is
     * persisted if anything changed.
     */
    suspend fun takeDue(now: Instant): List<GuideReminder> = mutex.withLock {
        val due = Reminders.due(doc.reminders, now)
        // prune works on the original list, and reminders that are due get fired set to true. A
        // due reminder that prune drops is still returned in due.
        val kept = Reminders.prune(doc.reminders, now).map { reminder ->
            if (due.any { it.id == reminder.id }) reminder.copy(fired = true) else reminder
        }
        // Skipping the write when nothing is due and the list is unchanged avoids rewriting the
        // blob on every poll.
        if (due.isNotEmpty() || kept != doc.reminders) {
            persist(doc.copy(reminders = kept))
        }
        due
    }

    /** When the earliest pending reminder fires, or null if there is none. */
    fun nextAt(): Instant? = Reminders.nextAt(doc.reminders)

    /**
     * Updates every reminder via [Reminders.follow] with the programmes
     * [programmesFor] returns for it, and persists the sorted result if
     * anything changed.
     */
    suspend fun follow(programmesFor: (GuideReminder) -> List<Programme>) = mutex.withLock {
        // programmesFor runs once per reminder while the mutex is held. The result is re-sorted
        // only when it changed, because follow may move start times.
        val next = doc.reminders.map { Reminders.follow(it, programmesFor(it)) }
        if (next != doc.reminders) {
            persist(doc.copy(reminders = sorted(next)))
        }
    }

    private fun sorted(reminders: List<GuideReminder>) =
        reminders.sortedBy { it.startSeconds }

    private fun load(): RemindersDocument = try {
        blob.read()?.let { json.decodeFromString<RemindersDocument>(it.decodeToString()) }
            ?: RemindersDocument()
    } catch (_: Exception) {
        RemindersDocument()
    }

    /**
     * Takes no lock itself; every caller already holds the mutex.
     */
    private fun persist(next: RemindersDocument) {
        doc = next
        _all.value = next.reminders
        try {
            blob.write(json.encodeToString(RemindersDocument.serializer(), next).encodeToByteArray())
        } catch (_: Exception) {
            // Best effort; the in-memory list still reflects the change.
        }
    }

    private companion object {
        val json = Json {
            // Lets a blob that carries fields RemindersDocument lacks still decode instead of
            // falling back to an empty document.
            ignoreUnknownKeys = true
            // Writes fields even when they equal their defaults, so values such as lastLead always
            // appear in the blob.
            encodeDefaults = true
        }
    }
}
