/*
 * Measures, one target at a time, how far each stream lags behind real time, and emits a ranking
 * after each step. rank drives the loop on a single-threaded context. measure captures a bounded
 * download through capture, then takes either a transport-stream clock reading or an HLS playlist
 * calculation. The Measurement objects are changed only inside that flow, and every ranking sent
 * comes from Ranker.rank over them.
 */
package app.dornetra.shared.delay

import kotlin.coroutines.CoroutineContext
import kotlin.time.Clock
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn

class StreamDelayProbe(
    private val reader: StreamReader,
    private val nowMs: () -> Long = { Clock.System.now().toEpochMilliseconds() },
    private val perStreamMs: Long = 8_000L,
    // Single-threaded by default, so the measurements are never touched concurrently.
    private val context: CoroutineContext = Dispatchers.Default.limitedParallelism(1),
) {
    data class Target(val id: String, val url: String)

    fun rank(
        targets: List<Target>,
        freeConnections: Int,
    ): Flow<DelayRanking> =
        channelFlow {
            /**
             * There is one Measurement per target in the same order, so index i pairs a target
             * with its measurement.
             */
            val measurements = targets.map { Measurement(it.id) }
            /**
             * When no connection is free, nothing is downloaded and every target is reported as
             * Waiting in a single complete ranking.
             */
            if (freeConnections < 1) {
                send(
                    DelayRanking(
                        measurements.map { StreamDelay(it.id, StreamDelay.Status.Waiting) },
                        done = true,
                        problem = DelayRanking.Problem.NoFreeConnection,
                    ),
                )
                return@channelFlow
            }
            /**
             * Targets are measured one after another. Before each one, a partial ranking is sent
             * with that target marked as measuring, so three targets yield three partial rankings
             * plus a final complete one.
             */
            targets.forEachIndexed { i, t ->
                measurements[i].measuring = true
                send(Ranker.rank(measurements, done = false))
                measure(t, measurements[i])
                measurements[i].measuring = false
                measurements[i].tried = true
            }
            send(Ranker.rank(measurements, done = true))
        }.flowOn(context)

    // One source: measure the delay, and note, from the same download, whether it broke.
    private suspend fun measure(
        t: Target,
        m: Measurement,
    ) {
        val scan = TsScan()
        val head = ArrayList<Byte>()
        try {
            capture(t.url, scan, head)
            m.delayMs =
                if (!scan.looksLikePlaylist) {
                    TsReadings.clockDelayMs(scan)
                } else {
                    hlsDelay(t.url, head.toByteArray().decodeToString())
                }
            // A download that yielded zero bytes counts as failed even if delayMs was set.
            if (scan.bytes == 0L) m.failed = true // returned nothing
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            m.failed = true
        }
    }

    // Download only what's needed to measure: until we can tell whether it's a playlist, then the
    // media until we have the delay.
    private suspend fun capture(
        url: String,
        scan: TsScan,
        head: MutableList<Byte>,
    ) {
        var first = -1L
        // The timeout allows 8 s beyond perStreamMs. On timeout, capture returns normally with
        // whatever was scanned.
        withTimeoutOrNull(perStreamMs + 8_000L) {
            reader.read(url) { b, o, n ->
                val now = nowMs()
                if (first < 0) first = now
                // head keeps at most the first 256,000 bytes, and the minOf bound stops partway
                // through a chunk once room runs out.
                if (head.size < 256_000) {
                    for (i in o until minOf(o + n, o + (256_000 - head.size))) head.add(b[i])
                }
                scan.feed(b, o, n, now)
                // Returning false stops the read. A playlist keeps reading until head is full.
                // Media stops at perStreamMs, or earlier once there are two clock samples after
                // 3,000 ms.
                when {
                    scan.looksLikePlaylist -> head.size < 256_000

                    (now - first) >= perStreamMs -> false

                    // Two clock samples and at least 3 s of media are enough.
                    scan.clocks.size >= 2 && (now - first) >= 3_000L -> false

                    else -> true
                }
            }
        }
    }

    private suspend fun hlsDelay(
        url: String,
        first: String,
    ): Long? {
        var text = first
        var base = url
        // There are at most two passes, so a master playlist leads to one variant fetch and a
        // second master gives null.
        repeat(2) {
            when (val p = HlsClock.parse(text, base)) {
                is HlsClock.Parsed.Media -> {
                    val edge = p.edgeMs ?: return null
                    // For example, an edge 10,000 ms old with a 6,000 ms hold-back gives 16,000,
                    // which is kept because it lies within 1 s to 180 s.
                    val d = nowMs() - edge + p.holdBackMs
                    return if (d in 1_000L..180_000L) d else null
                }

                is HlsClock.Parsed.Master -> {
                    base = p.variant
                    text = readText(p.variant)
                }

                null -> return null
            }
        }
        return null
    }

    // The size check runs after each chunk, so the last chunk can pass 256,000 bytes. A timeout
    // still decodes whatever arrived as UTF-8.
    private suspend fun readText(url: String): String {
        val out = ArrayList<Byte>()
        withTimeoutOrNull(8_000L) {
            reader.read(url) { b, o, n ->
                for (i in o until o + n) out.add(b[i])
                out.size < 256_000
            }
        }
        return out.toByteArray().decodeToString()
    }
}
