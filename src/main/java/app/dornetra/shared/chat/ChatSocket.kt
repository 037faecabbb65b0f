/*
 * Abstracts one chat connection: raw incoming frame strings as a Flow, plus suspending send and
 * close.
 */
package app.dornetra.shared.chat

import kotlinx.coroutines.flow.Flow

/** One open chat connection. */
interface ChatSocket {
    /** Every text frame the server sends. */
    val incoming: Flow<String>
    suspend fun send(text: String)
    suspend fun close()
}
