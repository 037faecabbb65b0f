/*
 * Lets delay code consume a stream's bytes without depending on the HTTP client.
 */
package app.dornetra.shared.delay

/**
 * Cancellable streaming read. Implementations deliver incrementally to the sink, and the sink
 * returns false to stop reading.
 */
interface StreamReader {
    suspend fun read(url: String, sink: (ByteArray, Int, Int) -> Boolean)
}
