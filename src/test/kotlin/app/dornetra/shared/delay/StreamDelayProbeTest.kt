/*
 * Checks StreamDelayProbe against two ProviderStub servers, one serving a TS stream 4 s behind
 * live and one an HLS playlist 12 s behind, plus a missing path and a port nobody listens on. rank
 * emits a DelayRanking after each target and a final one marked done; the assertions fix the
 * ordering, the fastest stream and the gap to it, and show that with zero free connections nothing
 * is requested.
 */
package app.dornetra.shared.delay

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import java.net.ServerSocket
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import stubs.provider.ProviderStub

class StreamDelayProbeTest {

    @Test
    fun `ranks a TS and an HLS stream by their delay and fails dead links`() = runBlocking<Unit> {
        // Binding port 0 picks a free port; closing the socket at once leaves a port that refuses
        // connections.
        val closedPort = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
        ProviderStub("u", "p").use { ts ->
            ProviderStub("u", "p").use { hls ->
                HttpClient(CIO).use { http ->
                    ts.delayMs = 4_000
                    hls.delayMs = 12_000
                    val targets = listOf(
                        StreamDelayProbe.Target("hls", "${hls.base}/hls/1/master.m3u8"),
                        StreamDelayProbe.Target("ts", "${ts.base}/live/u/p/1.ts"),
                        StreamDelayProbe.Target("gone", "${ts.base}/nowhere/1.ts"),
                        StreamDelayProbe.Target("closed", "http://127.0.0.1:$closedPort/live/u/p/1.ts"),
                    )
                    val probe = StreamDelayProbe(HttpStreamReader(http), perStreamMs = 5_000)
                    val rankings = probe.rank(targets, freeConnections = 1).toList()

                    assertEquals(targets.size + 1, rankings.size) // one partial per target, then the final one
                    val final = rankings.last()
                    assertTrue(final.done)
                    // Measured streams come first by delay, then the failed ones in input order.
                    assertEquals(listOf("ts", "hls", "gone", "closed"), final.streams.map { it.id })
                    assertEquals("ts", final.fastest)
                    // measured counts only the two streams that produced a delay.
                    assertEquals(2, final.measured)
                    val tsMs = final.of("ts")!!.behindLive!!.inWholeMilliseconds
                    val hlsMs = final.of("hls")!!.behindLive!!.inWholeMilliseconds
                    assertTrue(tsMs in 3_000..5_000, "TS delay $tsMs")
                    // The stub's newest segment ends up to one 2 s segment before its nominal edge.
                    assertTrue(hlsMs in 11_500..14_500, "HLS delay $hlsMs")
                    // behindFastest is the stream's delay minus the fastest one's.
                    assertEquals(hlsMs - tsMs, final.of("hls")!!.behindFastest!!.inWholeMilliseconds)
                    assertEquals(StreamDelay.Status.Failed, final.of("gone")!!.status)
                    assertEquals(StreamDelay.Status.Failed, final.of("closed")!!.status)
                }
            }
        }
    }

    @Test
    fun `no free connection downloads nothing and says so`() = runBlocking<Unit> {
        ProviderStub("u", "p").use { stub ->
            HttpClient(CIO).use { http ->
                val rankings = StreamDelayProbe(HttpStreamReader(http))
                    .rank(listOf(StreamDelayProbe.Target("a", "${stub.base}/live/u/p/1.ts")), freeConnections = 0)
                    .toList()
                assertEquals(1, rankings.size)
                // With no connection free, the only ranking carries the problem, leaves the stream
                // Waiting, and the stub sees no request.
                assertEquals(DelayRanking.Problem.NoFreeConnection, rankings.single().problem)
                assertEquals(StreamDelay.Status.Waiting, rankings.single().of("a")!!.status)
                assertTrue(stub.requests.isEmpty())
            }
        }
    }
}
