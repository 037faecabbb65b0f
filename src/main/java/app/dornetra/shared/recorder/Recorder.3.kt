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
package app.dornetra.shared.recorder

import app.dornetra.shared.net.UserAgents
import app.dornetra.shared.xtream.XtreamClient
import app.dornetra.shared.xtream.XtreamCredentials
import io.ktor.client.HttpClient
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.ExperimentalTime
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone

/**
 * Records live channels and finished games (catch-up) to local files.
 */
@OptIn(ExperimentalTime::class)
class Recorder(
    private val http: HttpClient,
    private val playlist: suspend (playlistId: String) -> XtreamCredentials?,
    private val files: RecordingFiles,
    private val scope: CoroutineScope,
    private val clock: Clock = Clock.System,
    /** A playlist's link, for plain M3U playlists. */
    private val m3uLink: suspend (playlistId: String) -> String?,
    /** The user agent to use for a playlist's requests. */
    private val userAgent: suspend (playlistId: String) -> String,
    private var stillOn: (suspend (eventId: String) -> Boolean)? = null,
    private var providerZone: suspend (client: XtreamClient) -> TimeZone,
) {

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
            var retried: String? = null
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
                    // Running out of space pauses the entry rather than failing it.
                    update(id) { it.copy(status = RecordingStatus.Paused, next = null) }
                    return // out of space
                }
                update(id) {
                    // The first pass shows Connecting and later passes show Recording, with the
                    // current attempt count and whether the file is being resumed.
                    it.copy(
                        status = if (firstOpen) RecordingStatus.Connecting else RecordingStatus.Recording,
                        attempts = attempt,
                        resumed = appending,
                        lastProgressAt = now,
                        next = null,
                    )
                }
                firstOpen = false

                val url = if (client == null) {
                    // m3u is non-null here because a null client means no login, and the run
                    // already returned when both the login and the link were missing.
                    retried ?: when (val found = m3uChannelUrl(http, m3u!!, e.channelId)) {
                        is M3uLookup.Found -> found.url.also { retried = it }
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
                            val len = e.planned + 2.toDuration(DurationUnit.MINUTES)
                            val zone = providerZone(client)
                            client.timeshiftUrl(streamId!!, e.start, len, zone)
                        }
                    }
                }
                if (url == null) {
                    // The counter rises on each wait, and backoff(attempt) picks the delay.
                    attempt++
                    update(id) { it.copy(status = RecordingStatus.Waiting, next = null) }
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
                        update(id) { it.copy(bytes = 0L, last = 0L) }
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
                            update(id) { it.copy(last = it.bytes) }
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
                    update(id) { it.copy(status = RecordingStatus.Stalled, next = null) }
                    return
                }
                update(id) { it.copy(status = RecordingStatus.Reconnecting, next = null) }
                delay(backoff(attempt))
            }
        } catch (cancelled: CancellationException) {
            // Cancellation ends the recording; rethrow so the job completes
            // as cancelled.
            throw cancelled
        } catch (t: Exception) {
            // An unexpected error marks the entry as failed rather than
            // leaving it running.
            update(id) {
                // A failure message that was already set is kept, and the exception's message is
                // used only when there is none.
                it.copy(
                    status = RecordingStatus.Failed,
                    failure = it.failure ?: (t.message ?: "The recorder stopped unexpectedly."),
                    next = null,
                )
            }
        } finally {
            // Cleanup must run even when the job was cancelled.
            withContext(NonCancellable) {
                // The keeper is cancelled before the seat is released, so keepSeat stops running
                // before release is called.
                keeper?.cancel()
                seat?.let { release(id, it) }
                sink?.close()
            }
        }
    }

}
