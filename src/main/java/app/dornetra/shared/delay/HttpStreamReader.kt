/*
 * Fetches a URL by GET through Ktor and feeds the body to a sink chunk by chunk, letting callers
 * stop early.
 */
package app.dornetra.shared.delay

import io.ktor.client.HttpClient
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.utils.io.readAvailable

/**
 * [StreamReader] over a Ktor [HttpClient]. The body channel is read incrementally, and reading
 * stops as soon as [read][StreamReader.read]'s sink returns false or the stream ends; the
 * [HttpStatement] call is closed when the block ends.
 */
class HttpStreamReader(private val http: HttpClient) : StreamReader {

    override suspend fun read(url: String, sink: (ByteArray, Int, Int) -> Boolean) {
        val statement = HttpStatement(HttpRequestBuilder().apply { url(url); method = HttpMethod.Get }, http)
        // A non-success status throws before the sink sees any bytes.
        statement.execute { response ->
            if (!response.status.isSuccess()) error("HTTP ${response.status.value}")
            val channel = response.bodyAsChannel()
            // One buffer reused for every read.
            val buf = ByteArray(24064)
            while (true) {
                val read = channel.readAvailable(buf, 0, buf.size)
                // A negative count means the channel is closed, ending the read normally.
                if (read < 0) break
                // Zero-length reads skip the sink; every call passes the same buffer, so bytes
                // kept later must be copied.
                if (read > 0 && !sink(buf, 0, read)) break
            }
        }
    }
}
