/*
 * The real chat transport: one Ktor websocket per room at <base>/chat/rooms/<eventId>, with the
 * scheme switched from http(s) to ws(s). The identity headers are built afresh on each open, so a
 * new or cleared token takes effect on the next connect. A 4xx answer to the upgrade becomes a
 * ChatRefusedException (403 means banned); any other failure is left to the room's reconnect loop.
 */
package app.dornetra.shared.chat

import io.ktor.client.HttpClient
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocketSession
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.encodeURLPathPart
import io.ktor.websocket.Frame
import io.ktor.websocket.close
import io.ktor.websocket.readText
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.map
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Chat frames over a websocket to the account server. */
class KtorChatTransport(
    base: String,
    http: HttpClient,
    private val headers: () -> Map<String, String>,
) : ChatTransport {

    // A derived client on the same engine. expectSuccess skips websocket upgrades, so this
    // validator turns a refused upgrade into a ClientRequestException that still carries the status.
    private val client = http.config {
        install(WebSockets)
        HttpResponseValidator {
            validateResponse { if (it.status.value in 400..499) throw ClientRequestException(it, "") }
        }
    }

    // "https://…" becomes "wss://…" and "http://…" becomes "ws://…".
    private val socketBase = base.trimEnd('/').replaceFirst("http", "ws")

    override suspend fun open(eventId: String): ChatSocket {
        val session = try {
            client.webSocketSession("$socketBase/chat/rooms/${eventId.encodeURLPathPart()}") {
                headers().forEach { (name, value) -> header(name, value) }
            }
        } catch (e: ClientRequestException) {
            val body = runCatching { e.response.bodyAsText() }.getOrDefault("")
            val message = runCatching {
                Json.parseToJsonElement(body).jsonObject["message"]?.jsonPrimitive?.contentOrNull
            }.getOrNull()
            throw ChatRefusedException(e.response.status.value, message ?: "Chat isn't available right now.")
        }
        return object : ChatSocket {
            override val incoming: Flow<String> =
                session.incoming.consumeAsFlow().filterIsInstance<Frame.Text>().map { it.readText() }

            override suspend fun send(text: String) {
                session.send(Frame.Text(text))
            }

            override suspend fun close() {
                session.close()
            }
        }
    }
}
