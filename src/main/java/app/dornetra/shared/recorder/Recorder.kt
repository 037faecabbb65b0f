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
import app.dornetra.shared.api.ApiException
import app.dornetra.shared.api.PlanLimitException
import app.dornetra.shared.api.RenewResult
import app.dornetra.shared.api.SeatResult
import app.dornetra.shared.api.TooManyRecordingsException
import app.dornetra.shared.api.UnauthorizedException
import app.dornetra.shared.match.Channel
import app.dornetra.shared.net.UserAgents
import app.dornetra.shared.playlist.M3uSource
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.readAvailable
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.ExperimentalTime
import kotlin.time.Instant
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Records live channels and finished games (catch-up) to local files.
 */
@OptIn(ExperimentalTime::class)
class Recorder(
    /** Downloads the stream bytes. */
    private val http: HttpClient,
    /** The backend the recorder talks to. */
    internal val api: DornetraApi,
    /** Resolves the Xtream login for a playlist. */
    private val playlist: suspend (String) -> XtreamCredentials?,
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

    /**
     * Unknown keys let a stored document with fields this model lacks still load, and fields left
     * at their defaults are left out of the saved JSON.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
    }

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

    /**
     * Starts null, so the first tellHost call reports the active list even when it is empty.
     */
    private var lastActive: List<String>? = null

    /**
     * Starts null, so when nothing is upcoming the first tellHost call sends no upcoming start.
     */
    private var lastNext: Long? = null

    /** How often the loop looks at the list. */
    private val TICK = 5.seconds
    private val EXTENSION = 15.minutes
    private val MOST_EXTENSION = 3.hours

    /** How long after creation a catch-up recording is still wanted. */
    private val CATCH_UP_WAIT = 6.hours

    /** Starts the recording loop. */
    fun start() { scope.launch { startLoop() } }

    private fun startLoop() {
        // Repeated start calls return here while the loop runs, so entries are not resumed again
        // and no second loop is launched.
        if (loop?.isActive == true) return
        val now = clock.now().toEpochMilliseconds()
        // Resuming entries happens once, with the current time, before the first tick.
        edit { resumedList(it, now) }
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
                    update(e.id) { missedEntry(it) }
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

    /*
     * Keeps the list of recordings and the preferences in one state flow, read once from the store,
     * and handles queueing, cancelling, stopping, extending and deleting. schedule runs its checks on
     * the caller's thread, adds the entry, then launches tick on a background scope. cancel, stop and
     * delete also run on that scope, and each recording's job is kept by id in jobs. A recording's job
     * is cancelled before its entry is dropped.
     */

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
        val needed = RecordingPlan.estimatedBytes(entry) + HEADROOM_BYTES
        // null free = "unknown" → never a NoRoom. A real number is enforced.
        if (free != null && free < needed) throw ScheduleProblem.NoRoom(needed, free)

        // The new entry goes to the front of the list.
        edit { list -> prependEntry(entry, list) }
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
        // The entry's end is moved to now before its job is cancelled.
        update(id) { stopNowEntry(it) }
        jobs[id]?.cancel()
    }

    /** Extend a Live recording's end by [by]. */
    fun extend(id: String, by: Duration = 15.minutes) = update(id) { e ->
        if (e.source != RecordingSource.Live) return@update e
        // Only Live entries change; the end moves later, so 60 000 ms with the default 15 minutes
        // becomes 960 000 ms, counted in extendedMinutes. A finished entry goes back to Scheduled so
        // it can pick up again; a running or waiting one keeps its status.
        extendEntry(by, e).let { if (e.isFinished) it.copy(status = RecordingStatus.Scheduled) else it }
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
    fun markWatched(id: String) = update(id) { markWatchedEntry(it) }

    /** Change a preference. */
    fun setPrefs(change: (RecorderPrefs) -> RecorderPrefs) {
        doc.update { it.copy(prefs = change(it.prefs)) }
        save()
    }

    /** Resolve a recording's playback URL via the host. */
    fun playUrl(entry: RecordingEntry): String? = files.playUrl(entry.file)

    /** Live free space, in bytes, or null when the host cannot measure it. */
    fun freeBytes(): Long? = files.freeBytes()

    /*
     * Runs one recording entry from start to end: it finds the playlist's Xtream login or plain M3U
     * link, takes a seat, then loops opening a stream URL and writing its bytes into a file sink. The
     * loop stops when the event ends, space runs out, the provider refuses or catch-up retries run
     * out. Each pass re-reads the entry through entry, and every status change goes through update, so
     * changes made elsewhere, such as removal or a new end time, take effect on the next pass. Errors
     * that retrying won't cure are recorded with fail and end the run, while passing ones raise the
     * attempt counter and wait backoff(attempt). While a seat with an id is held, a keeper job runs
     * keepSeat alongside, and the finally block stops it, releases the seat and closes the sink.
     */

    /** Records [id] until it finishes, fails or is cancelled. */
    private suspend fun run(id: String) {
        // A missing entry ends the run quietly; e0 serves only the setup checks, while the loop
        // re-reads the entry on every pass.
        val e0 = entry(id) ?: return
        // These three are declared outside the try so the finally block can clean up whatever was
        // acquired; null means there is nothing to undo.
        var seat: String? = null
        var keeper: Job? = null
        var sink: RecordingSink? = null
        try {
            val creds = playlist(e0.playlistId)
            // The M3U link is looked up only when there is no Xtream login, so an Xtream playlist
            // never consults m3uLink.
            val m3u = if (creds == null) m3uLink(e0.playlistId) else null
            if (creds == null && m3u == null) {
                fail(id, "The playlist this was recorded from isn't on this device any more.")
                return
            }
            // Catch-up URLs come only from XtreamClient.timeshiftUrl, so a plain link cannot serve
            // them.
            if (creds == null && e0.source == RecordingSource.CatchUp) {
                fail(id, "Saving finished games needs an Xtream login; this playlist is a plain link.")
                return
            }

            when (val s = takeSeat(id)) {
                is SeatAnswer.Refused -> {
                    fail(id, s.message)
                    return
                }
                is SeatAnswer.Gone -> return
                is SeatAnswer.Held -> {
                    // A Held answer with a null id lets the recording go ahead with no keeper and
                    // nothing to release.
                    seat = s.id
                    if (s.id != null) keeper = scope.launch { keepSeat(id, s.id) }
                }
            }

            // Every request below, including M3U lookups and stream reads, goes through this
            // client with the playlist's user agent.
            val http = UserAgents.client(this.http, userAgent(e0.playlistId))
            val client = creds?.let { XtreamClient(http, it) }
            // Xtream URLs take a numeric stream id, while for M3U playlists channelId is only used
            // to look up the channel's url.
            val streamId = e0.channelId.toLongOrNull()
            if (client != null && streamId == null) {
                fail(id, "This channel can't be recorded.")
                return
            }
            // The channel's url in an M3U playlist, looked up once and reused
            // across reconnects.
            var m3uUrl: String? = null
            var attempt = 0
            // Bytes already on disk are kept: the first open appends rather
            // than truncates.
            var appending = (entry(id)?.bytes ?: 0L) > 0L
            // For example, an entry with 5000 bytes saved opens its first sink in append mode, and
            // because appending is set true after each open, later reconnects also append.
            var firstOpen = true
            while (true) {
                val e = entry(id) ?: return // the entry was removed
                val now = clock.now()
                if (e.source == RecordingSource.Live && now.toEpochMilliseconds() >= e.to) {
                    // The end is extended only while the total extension stays below
                    // MOST_EXTENSION and stillOn reports the event still running; with no stillOn
                    // set, a live recording stops at its end time.
                    if (e.extendedMinutes < MOST_EXTENSION.inWholeMinutes &&
                        stillOn?.invoke(e.eventId) == true
                    ) {
                        extend(id, EXTENSION)
                        continue
                    }
                    return // the live event is over
                }
                if (!roomLeft()) {
                    // Running out of space ends the entry with a note saying why.
                    update(id) { runNoSpaceEntry(it) }
                    return // out of space
                }
                // Each pass shows Recording, keeps the first start time and counts a gap for a
                // reconnect or for a first open that resumes the file.
                update(id) { runStartedEntry(now, firstOpen, attempt, appending, it) }
                firstOpen = false

                val url = if (client == null) {
                    // m3u is non-null here because a null client means no login, and the run
                    // already returned when both the login and the link were missing.
                    m3uUrl ?: when (val found = m3uChannelUrl(http, m3u!!, e.channelId)) {
                        is M3uLookup.Found -> found.url.also { m3uUrl = it }
                        M3uLookup.Missing -> {
                            // A channel the playlist no longer lists won't
                            // come back by retrying.
                            fail(id, "This channel is no longer in the playlist.")
                            return
                        }
                        // An unreachable playlist gives a null url, which is handled below as a
                        // wait.
                        M3uLookup.Unreachable -> null
                    }
                } else {
                    when (e.source) {
                        RecordingSource.Live -> client.liveStreamUrl(streamId!!)
                        RecordingSource.CatchUp -> {
                            // Two minutes of margin past the planned end.
                            val len = e.planned + 2.minutes
                            val zone = providerZone(client)
                            client.timeshiftUrl(streamId!!, e.start, len, zone)
                        }
                    }
                }
                if (url == null) {
                    // The counter rises on each wait, and backoff(attempt) picks the delay.
                    attempt++
                    update(id) { runRetryingEntry(it) }
                    delay(backoff(attempt)) // waiting for the provider is not a failure
                    continue
                }

                sink?.close()
                val s = files.sink(e.file, appending)
                sink = s
                // Every open after the first appends, so reconnects never wipe earlier bytes.
                appending = true
                // Resuming a catch-up: ask only for what's past the bytes
                // already saved.
                val want = if (e.source == RecordingSource.CatchUp && e.bytes > 0L) e.bytes else null
                when (val got = receive(http, id, url, s, want)) {
                    // Finished ends a catch-up, but for a live stream it falls through to the
                    // end-time check and reconnects like a drop.
                    Received.Finished -> if (e.source == RecordingSource.CatchUp) return
                    Received.Dropped -> {} // reconnect below
                    Received.Restarted -> {
                        // The stream started over: begin the file again.
                        sink?.close()
                        sink = files.sink(e.file, false)
                        update(id) { runRestartEntry(it) }
                    }
                    is Received.Refused -> {
                        // Any other refused status falls through to the reconnect path.
                        if (got.status == 401 || got.status == 403) {
                            if ((entry(id)?.bytes ?: 0L) == 0L) {
                                fail(id, "The provider refused the playlist's login.")
                                return
                            }
                            // Refused after some bytes arrived: keep what was
                            // saved and stop.
                            update(id) { runLoginRefusedEntry(it) }
                            return
                        }
                        if (got.status == 404 && e.source == RecordingSource.CatchUp &&
                            (entry(id)?.bytes ?: 0L) == 0L
                        ) {
                            // A catch-up the provider no longer has won't
                            // return; a prefix already saved is kept.
                            fail(id, "The provider no longer has this game's recording.")
                            return
                        }
                    }
                }

                val ended = clock.now().toEpochMilliseconds()
                // If the entry was removed, the end counts as 0 and the loop continues, and the
                // top of the loop then returns because the entry is gone.
                if (e.source == RecordingSource.Live && ended >= (entry(id)?.to ?: 0L)) {
                    // Past the end: the top of the loop decides whether to
                    // extend or stop.
                    continue
                }

                attempt++
                // Catch-up gives up after six failed attempts.
                if (e.source == RecordingSource.CatchUp && attempt > 6) {
                    update(id) { runDroppedEntry(it) }
                    return
                }
                update(id) { runReconnectingEntry(it) }
                delay(backoff(attempt))
            }
        } catch (cancelled: CancellationException) {
            // Cancellation ends the recording; rethrow so the job completes
            // as cancelled.
            throw cancelled
        } catch (t: Exception) {
            // An unexpected error is noted on the entry rather than leaving it
            // running; the cleanup below decides how it ended.
            update(id) { runErrorEntry(t, it) }
        } finally {
            // Cleanup must run even when the job was cancelled.
            withContext(NonCancellable) {
                // The keeper is cancelled before the seat is released, so keepSeat stops running
                // before release is called.
                finishRun(keeper, seat, this@Recorder, id, sink)
            }
        }
    }

    /*
     * Manages recording seats and decides how finished recordings end. takeSeat loops until it gets an
     * answer: it rereads the entry, stops once the entry is gone or past its deadline, and asks the
     * API for a seat. When the playlist or device is full, it stores a waiting message on the entry
     * and retries 15 seconds later. If the server can't be reached, offline lets Pro users record
     * without a seat id and refuses everyone else. keepSeat renews a held seat every 60 seconds; if
     * the seat is bumped, it marks the entry ended and cancels that entry's job in the shared jobs
     * map.
     */

    /** Works out how a finished recording ended and what its message should say.
     *  A Done recording carries no message. */
    fun finishedState(before: RecordingEntry, e: RecordingEntry): RecordingEntry {
        // If the entry never recorded an end time, the current clock time counts as the end.
        val ended = e.endedAt ?: clock.now().toEpochMilliseconds()
        val status = when {
            // The branches are checked in order, so a recording with no bytes fails even when it
            // came from CatchUp. For example, a Live entry with to=100000 that ended at 96000
            // passes the 5000 ms tolerance. If it started 90000 ms after from, it still comes out
            // Partial.
            e.bytes <= 0L -> RecordingStatus.Failed
            e.source == RecordingSource.CatchUp && e.problem == null -> RecordingStatus.Done
            // A live recording is only complete if it ran to the end without gaps
            // and started close to the scheduled start.
            e.source == RecordingSource.Live && e.problem == null && e.gaps == 0 && ended >= e.to - 5000 ->
                if ((e.startedAt ?: e.from) <= e.from + 60000) RecordingStatus.Done else RecordingStatus.Partial
            else -> RecordingStatus.Partial
        }
        val problem = if (status == RecordingStatus.Failed) {
            // For a failure, the transient reconnecting text is not kept as the reason, and a null
            // problem gets the default message too.
            e.problem?.takeUnless { it == "Reconnecting\u2026" } ?: "Nothing arrived from the channel."
        } else if (e.problem == "Reconnecting\u2026") {
            "The connection dropped near the end."
        } else if (e.problem == null && e.gaps > 0) {
            "The connection dropped ${if (e.gaps == 1) "once" else "${e.gaps} times"}, so a little is missing."
        } else {
            // Any other problem text is passed through unchanged, including null.
            e.problem
        }
        // A Done status clears any problem text, including the gap message worked out above.
        return e.copy(status = status, problem = if (status == RecordingStatus.Done) null else problem)
    }

    /** Takes a recording seat for [id], waiting and retrying while the playlist or
     *  the device is full. Gives up once the entry is gone or past its deadline. */
    private suspend fun takeSeat(id: String): SeatAnswer {
        while (true) {
            // The entry is reread on each pass, so edits made while waiting, or its removal, are
            // seen on the next try.
            val e = entry(id) ?: return SeatAnswer.Gone
            if (clock.now().toEpochMilliseconds() >= e.deadline()) return SeatAnswer.Gone
            val waiting = try {
                // An eventId starting with "channel:" names a channel, not an event, so it isn't sent.
                // A null result is handled like an unreachable server and goes through offline.
                when (val r = api.takeRecordingSeat(e.playlistId, e.title, e.eventId.takeUnless { it.startsWith("channel:") })) {
                    is SeatResult.Taken -> return SeatAnswer.Held(r.seat.id)
                    null -> return offline()
                    is SeatResult.Full -> "Your playlist allows ${r.maxConnections} stream${if (r.maxConnections == 1) "" else "s"} at once and ${if (r.maxConnections == 1) "it's" else "every one is"} in use. Recording starts when one is free."
                }
            } catch (ce: CancellationException) {
                throw ce // never swallow cooperative cancellation
            } catch (ex: PlanLimitException) {
                // A plan refusal ends the loop at once; it isn't retried.
                return SeatAnswer.Refused(ex.message ?: "Recording games is part of Pro.")
            } catch (ex: TooManyRecordingsException) {
                // Waits for another recording on this device to end.
                "This device is already recording ${ex.max} games. This one starts when one of them ends."
            } catch (_: UnauthorizedException) {
                return SeatAnswer.Refused("Sign in to Dornetra to record.")
            } catch (_: ApiException) {
                // API errors other than the ones caught above fall back to offline instead of
                // retrying.
                return offline()
            } catch (_: Exception) {
                return offline()
            }
            // Only the Full and too-many-recordings cases get here, and their message is shown
            // while waiting.
            update(id) { waitingEntry(waiting, it) }
            delay(SEAT_RETRY)
        }
    }

    /** What taking the seat came back as. [Held.id] is null when the seat was
     *  granted without an answer from the server (see [offline]). */
    private sealed interface SeatAnswer {
        data class Held(val id: String?) : SeatAnswer
        data class Refused(val message: String) : SeatAnswer
        data object Gone : SeatAnswer
    }

    // Without an answer from the server, Pro users record anyway and everyone else is refused.
    private fun offline() = if (isPro()) SeatAnswer.Held(null) else SeatAnswer.Refused("Recording games is part of Pro.")

    /** Renews the seat [seatId] for [id] until it expires or another device takes it. */
    private suspend fun keepSeat(id: String, seatId: String) {
        while (true) {
            // The delay runs first, so the first renewal happens one interval after the seat was
            // taken.
            delay(RENEW)
            // A failed renewal is retried on the next round.
            when (val r = try { api.renewSeat(seatId) } catch (ce: CancellationException) {
                    throw ce // never swallow cooperative cancellation
                } catch (_: Exception) { continue }) {
                // A successful renewal just waits for the next round.
                RenewResult.Renewed -> Unit
                is RenewResult.Bumped -> {
                    // Another device took the seat.
                    update(id) { bumpedEntry(r, it) }
                    // Stop the recording job.
                    jobs[id]?.cancel()
                    return
                }
                // On expiry the loop ends without changing the entry or its job.
                RenewResult.Expired -> return
            }
        }
    }

    /*
     * Downloads a recording's stream over HTTP into a sink and keeps the recording entries in a state
     * flow that each download step updates. receive can resume with a Range request from a byte
     * offset, updates the entry's bytes as bytes arrive, and sorts the outcome into a
     * Received case; its finally block then sets bytes to the size files reports. Entries
     * live in doc, loaded at construction, and _entries is set to doc's recordings after every edit or
     * update. edit always saves, while update saves and tells the host only when an entry's status
     * changes.
     */

    /**
     * Looks [channelId] up in the M3U playlist at [link]. A playlist that can't be read gives
     * [M3uLookup.Unreachable] rather than [M3uLookup.Missing].
     */
    private suspend fun m3uChannelUrl(
        http: HttpClient,
        link: String,
        channelId: String,
    ): M3uLookup = try {
        val source = M3uSource(http, link)
        source.load()
        // The channel is looked up by id alone, so its name is left empty.
        val direct = source.streamUrl(Channel(id = channelId, name = ""))
        if (direct != null) M3uLookup.Found(direct) else M3uLookup.Missing
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        M3uLookup.Unreachable
    }

    private suspend fun receive(http: HttpClient, id: String, url: String, sink: RecordingSink, from: Long?): Received = try {
        http.prepareGet(url) {
            timeout { timeoutConfig(this) }
            // For example, from = 1000 sends "bytes=1000-"; with from null the whole file is asked
            // for.
            if (from != null) header(HttpHeaders.Range, "bytes=$from-")
        }.execute { response ->
            // A 416 answer to the Range request is reported as Restarted.
            if (response.status == HttpStatusCode.RequestedRangeNotSatisfiable) {
                return@execute Received.Restarted
            }
            receiveBody(response, from, this@Recorder, id, sink)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Received.Dropped
    } finally {
        // Whatever happened, the entry takes the size of what is on disk.
        val size = files.size(entry(id)?.file ?: "")
        if (size != null) {
            update(id) { receiveSizeEntry(size, it) }
        }
    }

    internal sealed interface Received {
        /** The body was received to its end. */
        data object Finished : Received

        /** The server answered with a status that isn't a success; carries it. */
        data class Refused(val status: Int) : Received

        /** The server didn't resume from the offset, so the file is pulled afresh. */
        data object Restarted : Received

        /** The connection gave out or the bytes couldn't be stored. */
        data object Dropped : Received
    }

    private sealed interface M3uLookup {
        class Found(val url: String) : M3uLookup

        data object Missing : M3uLookup

        data object Unreachable : M3uLookup
    }

    /** A live recording ends at its end time, a catch-up one [CATCH_UP_WAIT] after it was created. */
    private fun RecordingEntry.deadline(): Long =
        if (source == RecordingSource.Live) to else createdAt + CATCH_UP_WAIT.inWholeMilliseconds

    /**
     * Whether more than [HEADROOM_BYTES] stay free. A device that can't report its free space
     * counts as having room.
     */
    internal fun roomLeft(): Boolean =
        (files.freeBytes() ?: Long.MAX_VALUE) > HEADROOM_BYTES

    /**
     * Exponential backoff: 1, 2, 4 … seconds, capped at 15 seconds, plus up to half a second of
     * jitter.
     */
    private fun backoff(attempt: Int): Duration {
        // attempt 1 gives 1 s and attempt 3 gives 4 s; attempts of 5 and up clamp the shift to 4,
        // so 16 s is capped to 15 s.
        val exponential = (1 shl (attempt - 1).coerceIn(0, 4))
        val base = exponential.seconds.coerceAtMost(15.seconds)
        return base + Random.nextInt(0, 500).milliseconds
    }

    private fun fail(id: String, why: String) {
        update(id) { failEntry(why, it) }
        // The host hears of the failure only after the Failed status and the error are stored.
        entry(id)?.let(host::finished)
    }

    /**
     * Reads doc directly, so it sees each change as soon as doc.update returns.
     */
    internal fun entry(id: String): RecordingEntry? = doc.value.recordings.firstOrNull { it.id == id }

    private fun edit(change: (List<RecordingEntry>) -> List<RecordingEntry>) {
        doc.update { it.copy(recordings = change(it.recordings)) }
        _entries.value = doc.value.recordings
        // Unlike update, edit saves on every change.
        save()
    }

    /**
     * Replaces the entry [id] with what [change] makes of it. A change beyond the progress counters
     * is saved and told to the host.
     */
    internal fun update(id: String, change: (RecordingEntry) -> RecordingEntry) {
        var changed = false
        doc.update { d ->
            d.copy(
                recordings = d.recordings.map {
                    if (it.id != id) {
                        it
                    } else {
                        // changed compares all but the progress counters; an id that no entry has
                        // leaves changed false, so nothing is saved.
                        change(it).also { next -> changed = next.copy(bytes = it.bytes, receivedMs = it.receivedMs) != it }
                    }
                },
            )
        }
        _entries.value = doc.value.recordings

        // Byte-count updates alone don't save, which keeps the frequent progress updates from
        // receive off storage.
        if (changed) {
            save()
            tellHost()
        }
    }

    /*
     * Keeps a recordings document in a state flow. The document is loaded from a blob store when the
     * recorder is built, and save writes the whole document back as JSON. tellHost compares the active
     * entries and the earliest upcoming start with the values it last reported, so calls with no
     * change send nothing to the host. The remaining helpers build changed copies of an entry or list
     * rather than editing them in place.
     */

    // Tells the host only when the set of active recordings (by id and status) or
    // the earliest upcoming start has changed since the last call.
    internal fun tellHost() {
        val list = doc.value.recordings
        val active = list.filter { it.isActive }
        // Each key joins id and status, so a status change on the same entry, or a change in list
        // order, counts as a change.
        val ids = active.map { it.id + it.status }
        if (ids != lastActive) {
            lastActive = ids
            host.activeChanged(active)
        }
        // from is compared as epoch milliseconds, which is how it is converted to an Instant
        // below.
        val next = list.filter { it.isUpcoming }.minOfOrNull { it.from }
        if (next != lastNext) {
            lastNext = next
            host.nextStartChanged(next?.let { Instant.fromEpochMilliseconds(it) })
        }
    }

    // A missing or unreadable index starts an empty document.
    private fun load(): RecorderDocument = try {
        // A null read falls back to an empty document, and a decode error is caught below.
        index.read()?.let {
            json.decodeFromString(RecorderDocument.serializer(), it.decodeToString())
        } ?: RecorderDocument()
    } catch (e: Exception) {
        RecorderDocument()
    }

    // Write failures are ignored.
    internal fun save() {
        try {
            index.write(json.encodeToString(RecorderDocument.serializer(), doc.value).encodeToByteArray())
        } catch (e: Exception) {
        }
    }

    private fun resumedList(
        current: List<RecordingEntry>,
        now: Long,
    ) = current.map {
        when {
            // An entry that is active and past its deadline takes this branch first; it keeps any
            // existing endedAt and otherwise gets now.
            it.isActive && it.deadline() <= now ->
                finishedState(it, it.copy(endedAt = it.endedAt ?: now))
            // An entry still marked Recording but within its deadline goes back to Waiting with
            // its problem cleared.
            it.status == RecordingStatus.Recording ->
                it.copy(status = RecordingStatus.Waiting, problem = null)
            else -> it
        }
    }

    private fun missedEntry(it: RecordingEntry) =
        it.copy(
            status = if (it.bytes > 0) RecordingStatus.Partial else RecordingStatus.Failed,
            problem = it.problem ?: "The app wasn't running at the time.",
        )

    private fun prependEntry(entry: RecordingEntry, entries: List<RecordingEntry>): List<RecordingEntry> =
        listOf(entry) + entries

    private fun stopNowEntry(it: RecordingEntry): RecordingEntry =
        it.copy(
            to = minOf(it.to, clock.now().toEpochMilliseconds()),
            problem = it.problem?.takeIf { m -> m != "Reconnecting…" } ?: "Stopped early.",
        )

    private fun extendEntry(extra: Duration, it: RecordingEntry): RecordingEntry =
        it.copy(
            to = it.to + extra.inWholeMilliseconds,
            extendedMinutes = it.extendedMinutes + extra.inWholeMinutes.toInt(),
        )

    private fun withoutEntry(entry: RecordingEntry, entries: List<RecordingEntry>): List<RecordingEntry> =
        entries.filterNot { it.id == entry.id }

    private fun markWatchedEntry(it: RecordingEntry) = it.copy(watched = true)

    private fun runNoSpaceEntry(it: RecordingEntry) =
        it.copy(problem = "Recording stopped: this device ran out of space.")

    // A gap is counted for a reconnect after the first open, or when the first open
    // appends to an earlier file.
    private fun runStartedEntry(now: Instant, firstOpen: Boolean, attempt: Int, append: Boolean, it: RecordingEntry): RecordingEntry {
        // The first start time is kept across reconnects.
        val start = it.startedAt ?: now.toEpochMilliseconds()
        // Example: a first open without append adds no gap, and neither does a later open at
        // attempt 0.
        val gaps = if ((!firstOpen && attempt > 0) || (firstOpen && append)) it.gaps + 1 else it.gaps
        return it.copy(status = RecordingStatus.Recording, startedAt = start, gaps = gaps, problem = null)
    }

    private fun runReconnectingEntry(it: RecordingEntry) =
        it.copy(problem = "Reconnecting…")

    private fun runRestartEntry(it: RecordingEntry) =
        it.copy(bytes = 0L)

    private fun runLoginRefusedEntry(it: RecordingEntry) =
        it.copy(problem = "The provider refused the playlist's login.")

    private fun runDroppedEntry(it: RecordingEntry) =
        it.copy(problem = "The provider kept dropping the connection.")

    private fun runRetryingEntry(it: RecordingEntry) =
        it.copy(problem = "Reconnecting…")

    private fun runErrorEntry(e: Exception, it: RecordingEntry) =
        it.copy(problem = "Recording stopped because of an error (${e::class.simpleName}).")

    private fun waitingEntry(label: String, it: RecordingEntry): RecordingEntry {
        return it.copy(status = RecordingStatus.Waiting, problem = label)
    }

    private fun bumpedEntry(result: RenewResult.Bumped, it: RecordingEntry): RecordingEntry {
        val who = result.by
        return it.copy(
            to = minOf(it.to, clock.now().toEpochMilliseconds()),
            problem = "$who stopped this recording to free a connection.",
        )
    }

    // No overall limit on the request, since streams run for hours; a stalled
    // socket still times out after 20 seconds.
    private fun timeoutConfig(t: HttpTimeoutConfig) {
        t.requestTimeoutMillis = Long.MAX_VALUE
        t.socketTimeoutMillis = 20_000L
    }

    private fun receiveSizeEntry(size: Long, it: RecordingEntry) =
        it.copy(bytes = size)

    private fun failEntry(why: String, it: RecordingEntry) =
        it.copy(
            status = RecordingStatus.Failed,
            endedAt = clock.now().toEpochMilliseconds(),
            problem = why,
        )

    internal companion object {
        /**
         * How often a held seat is renewed.
         */
        val RENEW = 60.seconds

        /**
         * How long takeSeat waits before asking for a seat again.
         */
        val SEAT_RETRY = 15.seconds

        /** Free space [roomLeft] keeps on the device. */
        const val HEADROOM_BYTES = 500 * 1024 * 1024L

        internal val NOTE_EVERY = 2.seconds

        /** How often the list is written out while it is recording. */
        internal val SAVE_EVERY = 30.seconds

        // 16 random lowercase hex digits.
        fun randomId(): String =
            (1..16).map { "0123456789abcdef"[Random.nextInt(16)] }.joinToString("")
    }
}

/*
 * Tears down one recording once streaming stops, in order: sink, renewal job, seat, then the
 * entry's final state, job removal and a host notice.
 */
/** Closes the sink, stops the renewal, releases the seat and marks the entry finished. */
internal suspend fun CoroutineScope.finishRun(
    renewal: Job?,
    seatId: String?,
    recorder: Recorder,
    id: String,
    sink: RecordingSink?,
) {
    // Sink errors are swallowed so teardown still reaches the seat release.
    runCatching {
        sink?.flush()
        sink?.close()
    }
    renewal?.cancel()
    // The release is capped at five seconds and any failure is ignored.
    seatId?.let { runCatching { withTimeoutOrNull(5.seconds) { recorder.api.releaseSeat(it) } } }
    val now = recorder.clock.now().toEpochMilliseconds()
    // An entry that is already finished is left alone and not reported to the host again.
    recorder.entry(id)?.takeUnless(RecordingEntry::isFinished)?.let { runningEntry ->
        recorder.update(id) {
            recorder.finishedState(
                it,
                it.copy(
                    endedAt = now,
                    // the file's size when known, else the counted bytes
                    bytes = recorder.files.size(it.file) ?: it.bytes,
                ),
            )
        }
        recorder.entry(id)?.let(recorder.host::finished)
    }
    recorder.jobs.remove(id)
    recorder.tellHost()
}

/*
 * Copies a response body into the sink in 64 KiB reads, rechecking the entry before each read and
 * merging locally counted bytes into it only on note ticks. The result tells the caller how
 * streaming ended.
 */
/**
 * Streams the body into [sink]. A request resuming from [from] must be answered with 206, else
 * the download restarts. Progress is noted every [Recorder.NOTE_EVERY] and saved every
 * [Recorder.SAVE_EVERY]; a live recording is dropped once its end time has passed or no room is
 * left.
 */
internal suspend fun receiveBody(
    response: HttpResponse,
    from: Long?,
    recorder: Recorder,
    id: String,
    sink: RecordingSink,
): Recorder.Received {
    // A non-2xx status is returned as Refused with its code, e.g. 404.
    if (response.status.value !in 200..299) return Recorder.Received.Refused(response.status.value)
    // A 2xx other than 206, such as 200, to a resumed request yields Restarted.
    if (from != null && response.status != HttpStatusCode.PartialContent) return Recorder.Received.Restarted

    val source = response.bodyAsChannel()
    val buffer = ByteArray(64 * 1024)
    var lastNote = recorder.clock.now()
    var swallowed = 0L
    var lastSave = recorder.clock.now()

    while (true) {
        // A removed entry ends the loop as Finished.
        val entry = recorder.entry(id) ?: return Recorder.Received.Finished
        if (entry.source == RecordingSource.Live &&
            recorder.clock.now().toEpochMilliseconds() >= entry.to
        ) {
            return Recorder.Received.Dropped
        }
        val read = source.readAvailable(buffer, 0, buffer.size)
        // End of stream counts as a normal finish only for catch-up; a live stream ending early is
        // dropped.
        if (read < 0) {
            return if (entry.source == RecordingSource.CatchUp) {
                Recorder.Received.Finished
            } else {
                Recorder.Received.Dropped
            }
        }
        if (read == 0) continue
        sink.write(buffer, 0, read)
        swallowed += read
        val now = recorder.clock.now()
        if (now - lastNote >= Recorder.NOTE_EVERY) {
            val since = (now - lastNote).inWholeMilliseconds
            val added = swallowed
            swallowed = 0
            lastNote = now
            // Only live entries accumulate receivedMs, the time since the last note; catch-up
            // entries gain only bytes.
            recorder.update(id) { it.copy(bytes = it.bytes + added, receivedMs = it.receivedMs + if (it.source == RecordingSource.Live) since else 0L) }
            // Saving and the room check happen only on a note tick.
            if (now - lastSave >= Recorder.SAVE_EVERY) {
                sink.flush()
                recorder.save()
                lastSave = now
            }
            if (!recorder.roomLeft()) return Recorder.Received.Dropped
        }
    }
}
