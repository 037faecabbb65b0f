/*
 * Keeps a persisted list of recordings and drives them with a repeating loop. The list and prefs
 * are read into a state flow when the recorder is built, and the UI watches a separate flow of
 * entries. start launches startLoop, which resumes entries once and then calls tick every few
 * seconds. Each tick launches a coroutine for each due recording, finishes live recordings whose
 * slot has passed, removes old finished ones and then tells the host. jobs maps entry ids to their
 * coroutines, so tick does not start a second job for an entry whose job is still active.
 */
package app.dornetra.shared.recorder

import app.dornetra.shared.api.DornetraApi
import app.dornetra.shared.storage.BlobStore
import app.dornetra.shared.xtream.XtreamClient
import app.dornetra.shared.xtream.XtreamCredentials
import io.ktor.client.HttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.Json
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds

class Recorder(
    /** Downloads the stream bytes. */
    private val http: HttpClient,
    /** The backend the recorder talks to. */
    internal val api: DornetraApi,
    /** Resolves the Xtream login for a playlist. */
    private val playlist: suspend (String) -> XtreamCredentials,
    /** MP4 writing and where those files live. */
    internal val files: RecordingFiles,
    /** The key-value store that holds the list of what has been recorded. */
    private val index: BlobStore,
    private val scope: CoroutineScope,
    internal val clock: Clock = Clock.System,
    private val newId: () -> String = { randomId() },
    /** The playback URL of a channel on an M3U upstream. */
    private val m3uLink: suspend (String) -> String? = { null },
    /** What to send the upstream as. */
    private val userAgent: suspend (String) -> String = { "" },
) {
    // ---- State the UI watches ----

    private val json = Json { ignoreUnknownKeys = true }

    // Holds the whole stored document, read once at construction; both prefs and tick's view of
    // the recordings come from it.
    private val doc = MutableStateFlow(load())

    // Starts from the loaded recordings; the UI reads it through entries, while tick reads doc
    // directly.
    private val _entries = MutableStateFlow(doc.value.recordings)
    val entries: StateFlow<List<RecordingEntry>> = _entries.asStateFlow()

    val prefs: RecorderPrefs
        get() = doc.value.prefs

    /** Recording is a Pro feature; the recorder asks rather than being told. */
    var isPro: () -> Boolean = { false }

    /**
     * Asks whether a live recording's programme is still airing. Null means there is
     * nothing to ask.
     */
    var stillOn: (suspend (String) -> Boolean?)? = null

    // Defaults to an object with no overrides, so host calls use RecorderHost's own default
    // members until a host is set.
    var host: RecorderHost = object : RecorderHost {}

    /** The time zone of a provider. */
    var providerZone: suspend (XtreamClient) -> TimeZone = { TimeZone.currentSystemDefault() }

    val place: String
        get() = files.place

    private var loop: Job? = null
    internal val jobs = HashMap<String, Job>()
    private var lastActive: List<String>? = null
    private var lastNext: Long? = -1L

    /** How often the loop looks at the list. */
    private val TICK = 5.seconds
    private val RENEW = 2.minutes
    private val SEAT_RETRY = 30.seconds
    private val EXTENSION = 15.minutes
    private val MOST_EXTENSION = 3.hours

    internal val NOTE_EVERY = 2.seconds

    /** How often the list is written out while it is recording. */
    internal val SAVE_EVERY = 30.seconds

    private val CATCH_UP_WAIT = 6.hours

    /** Starts the recording loop. */
    fun start() { scope.launch { startLoop() } }

    private fun startLoop() {
        // Repeated start calls return here while the loop runs, so entries are not resumed again
        // and no second loop is launched.
        if (loop?.isActive == true) return
        val now = clock.now().toEpochMilliseconds()
        // Resuming entries happens once, with the current time, before the first tick.
        edit { resumeEntries(now, it) }
        loop = scope.launch {
            // The delay follows each tick, so a slow tick pushes the next one later rather than
            // overlapping it.
            while (isActive) { tick(); delay(TICK) }
        }
    }

    private suspend fun tick() {
        val now = clock.now()
        doc.value.recordings.forEach { e ->
            val due = (e.status == RecordingStatus.Scheduled || e.status == RecordingStatus.Waiting) && e.from <= now.toEpochMilliseconds()
            val running = jobs[e.id]?.isActive == true
            // For example, a Waiting entry with from at 1000 ms is due at now = 1500 ms, but it is
            // skipped if its job is still active.
            if (due && !running) {
                // A live entry whose to is at or before now is finished instead of being started.
                if (e.source == RecordingSource.Live && e.to <= now.toEpochMilliseconds()) {
                    // A live recording whose slot has already passed is finished as it stands.
                    update(e.id) { it.finishLive() }
                } else jobs[e.id] = scope.launch { run(e.id) }
            }
        }

        // Remove finished recordings older than the kept number of days.
        val keep = prefs.keepDays
        // A keepDays of zero or less turns pruning off.
        if (keep > 0) {
            // With keepDays = 7, any finished entry that ended more than seven days before now is
            // removed; entries without endedAt are judged by their to.
            val cutoff = now.minus(keep.days).toEpochMilliseconds()
            doc.value.recordings
                .filter { it.isFinished && (it.endedAt ?: it.to) < cutoff }
                .forEach { remove(it) }
        }

        // The host is told after every tick, including ticks that changed nothing.
        tellHost()
    }

}
