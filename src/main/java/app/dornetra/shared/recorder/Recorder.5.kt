/*
 * Downloads a recording's stream over HTTP into a sink and keeps the recording entries in a state
 * flow that each download step updates. receive can resume with a Range request from a byte
 * offset, updates the entry's downloadedBytes as bytes arrive, and sorts the outcome into a
 * Received case; its finally block then sets downloadedBytes to the size files reports. Entries
 * live in doc, loaded at construction, and _entries is set to doc's recordings after every edit or
 * update. edit always saves, while update saves and tells the host only when an entry's status
 * changes.
 */
package app.dornetra.shared.recorder

import app.dornetra.shared.match.Channel
import app.dornetra.shared.playlist.M3uSource
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeoutConfig
import io.ktor.client.plugins.timeout
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.utils.io.readAvailable
import kotlin.coroutines.cancellation.CancellationException
import kotlin.random.Random
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Downloads recordings into local files and keeps the list of recording entries.
 */
class Recorder(
    internal val files: RecordingFiles,
    private var host: RecorderHost = RecorderHost.None,
) {
    /**
     * Property initialisers run in order, so load() runs before _entries reads doc.value.
     */
    private val doc = MutableStateFlow(load())
    /**
     * Only edit and update write to this, each time copying doc's recordings after changing doc.
     */
    private val _entries = MutableStateFlow(doc.value.recordings)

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
            // The request timeout is switched off, so only the connection ends a long body.
            timeout { requestTimeoutMillis = HttpTimeoutConfig.INFINITE_TIMEOUT_MS }
            // For example, from = 1000 sends "bytes=1000-"; with from null the whole file is asked
            // for.
            if (from != null) header(HttpHeaders.Range, "bytes=$from-")
        }.execute { response ->
            val seed = from ?: 0L
            // A 416 answer to the Range request is reported as Restarted.
            if (response.status == HttpStatusCode.RequestedRangeNotSatisfiable) {
                return@execute Received.Restarted
            }
            val part = response.status == HttpStatusCode.PartialContent
            // The download continues from seed only on a 206, with a positive seed and
            // sink.fits(seed) true; a 200 answer is written from byte zero.
            val continuing = part && seed > 0 && sink.fits(seed)
            if (response.status != HttpStatusCode.OK && !part) return@execute Received.Refused(response.status.value)

            if (part) {
                // On a 206 the offset is added to resumedFrom: resumedFrom 0 and seed 1000 give
                // 1000, and downloadedBytes starts again at 0.
                update(id) { it.copy(resumedFrom = it.resumedFrom + seed, downloadedBytes = 0) }
            }
            val type = response.headers[HttpHeaders.ContentType]

            val bytes = ByteArray(DEFAULT_BUFFER_SIZE)
            val channel = response.bodyAsChannel()
            // When continuing, written counts from seed: seed 1000 plus a 500-byte read gives
            // 1500.
            var written = if (continuing) seed else 0L
            while (!channel.isClosedForRead) {
                val read = channel.readAvailable(bytes)
                // A read of no bytes goes back to check whether the channel has closed.
                if (read <= 0) continue
                // A write the sink rejects ends the download as Dropped.
                if (!sink.write(bytes, read)) return@execute Received.Dropped
                written += read

                // The last Content-Type seen is kept; without one, the entry keeps its earlier
                // type.
                update(id) { it.copy(downloadedBytes = written, contentType = type ?: it.contentType) }
            }

            if (written == seed) return@execute Received.Dropped  // a dry body isn't a recording
            // Restarted covers an offset that was asked for but not continued, such as a 200
            // answer to a Range request.
            if (seed > 0 && !continuing) Received.Restarted else Received.Finished
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Received.Dropped
    } finally {
        // Whatever happened, the entry takes the size of what is on disk.
        val size = files.size(entry(id)?.file ?: "")
        if (size != null) {
            update(id) { it.copy(downloadedBytes = size) }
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
        update(id) { it.copy(status = RecordingStatus.Failed, error = why) }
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
     * Replaces the entry [id] with what [change] makes of it. A change of status is saved and
     * told to the host.
     */
    internal fun update(id: String, change: (RecordingEntry) -> RecordingEntry) {
        var changed = false
        doc.update { d ->
            d.copy(
                recordings = d.recordings.map {
                    if (it.id != id) {
                        it
                    } else {
                        // changed compares the status before and after; an id that no entry has
                        // leaves changed false, so nothing is saved.
                        change(it).also { next -> changed = next.status != it.status }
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

    private companion object {
        /** How long after creation a catch-up recording is still wanted. */
        val CATCH_UP_WAIT = 1.hours

        /** Free space [roomLeft] keeps on the device. */
        const val HEADROOM_BYTES = 500 * 1024 * 1024L
    }
}
