/*
 * Converts between chat frames and JSON text: send and react build outgoing frames as JSON
 * strings, and parse turns one incoming server string into a ServerFrame or null. Parsing reads
 * fields through the private str, int, long and bool helpers, which yield null instead of
 * throwing. The !! on required fields and the jsonObject and jsonArray casts do throw, but parse
 * wraps all decoding in runCatching, so any malformed frame comes back as null. Nested user and
 * message objects go through member and message, which fail in different ways.
 */
package app.dornetra.shared.chat

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The wire format of the chat feature: encodes client frames and decodes
 * server frames.
 */
object ChatProtocol {

    /** Encode a plain message for the server. */
    fun send(text: String, nonce: String): String = buildJsonObject {
        // The nonce comes back in ack and refused frames, which lets the caller pair each reply
        // with this send.
        put("type", "send")
        put("text", text)
        put("nonce", nonce)
    }.toString()

    /** Encode a reaction. */
    fun react(emoji: String): String = buildJsonObject {
        // Unlike send, this frame carries no nonce.
        put("type", "react")
        put("emoji", emoji)
    }.toString()

    /** Decode one JSON frame from the server, or null for anything unrecognised. */
    fun parse(raw: String): ServerFrame? {
        // A keep-alive reply, not JSON.
        if (raw == "pong") return null
        // Invalid JSON, or a top-level array or primitive, gives null here instead of an
        // exception.
        val o = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return null
        return runCatching {
            // A missing or unknown type falls to else and yields null.
            when (o.str("type")) {
                "hello" -> {
                    // Hello needs both the room and you objects. An absent opensAt defaults to 0,
                    // and an absent closesAt defaults to Long.MAX_VALUE.
                    val room = o["room"]!!.jsonObject
                    ServerFrame.Hello(
                        opensAt = room.long("opensAt") ?: 0L,
                        closesAt = room.long("closesAt") ?: Long.MAX_VALUE,
                        online = o.int("online") ?: 0,
                        you = member(o["you"]!!.jsonObject),
                        reactions = (o["reactions"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull }
                            ?: emptyList(),
                        messages = (o["messages"] as? JsonArray)?.mapNotNull { message(it.jsonObject) }
                            ?: emptyList(),
                    )
                }
                "message" -> message(o["message"]!!.jsonObject)?.let { ServerFrame.Message(it) }
                "removed" -> ServerFrame.Removed(o["ids"]!!.jsonArray.mapNotNull { it.jsonPrimitive.contentOrNull })
                "ack" -> ServerFrame.Ack(o.str("nonce")!!, o.str("id")!!)
                "refused" -> ServerFrame.Refused(
                    nonce = o.str("nonce"),
                    code = o.str("code") ?: "refused",
                    message = o.str("message") ?: "Not sent.",
                    retryMs = o.long("retryMs"),
                )
                "you" -> ServerFrame.You(member(o["you"]!!.jsonObject))
                "online" -> ServerFrame.Online(o.int("online") ?: 0)
                "reactions" -> ServerFrame.Reactions(
                    o["counts"]!!.jsonObject.mapValues { (_, v) -> v.jsonPrimitive.intOrNull ?: 0 },
                )
                "closed" -> ServerFrame.Closed(o.str("reason") ?: "ended")
                else -> null
            }
        }.getOrNull()
    }

    /**
     * A missing chatId or name throws on !!, and parse's runCatching then turns the whole frame
     * into null.
     */
    private fun member(o: JsonObject) = ChatMember(
        chatId = o.str("chatId")!!,
        name = o.str("name")!!,
        colour = o.int("colour"),
        pro = o.bool("pro") ?: false,
        // An absent flag allows posting.
        canPost = o.bool("canPost") ?: true,
        moderator = o.bool("moderator") ?: false,
        mutedUntil = o.long("mutedUntil"),
    )

    /**
     * Unlike member, this returns null when id, chatId, name or text is absent. In hello,
     * mapNotNull then drops only that message, while a message frame with such a message becomes
     * null.
     */
    fun message(o: JsonObject): ChatMessage? = ChatMessage(
        id = o.str("id") ?: return null,
        chatId = o.str("chatId") ?: return null,
        name = o.str("name") ?: return null,
        colour = o.int("colour"),
        pro = o.bool("pro") ?: false,
        text = o.str("text") ?: return null,
        at = o.long("at") ?: 0L,
        spoiler = o.bool("spoiler") ?: false,
    )

    // Typed reads of a primitive field; null when the field is absent, not a
    // primitive, or of another type.
    private fun JsonObject.str(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull

    /**
     * A number that doesn't fit reads as null. For example, 3000000000 gives null here but is
     * accepted by long.
     */
    private fun JsonObject.int(key: String): Int? =
        (this[key] as? JsonPrimitive)?.intOrNull

    private fun JsonObject.long(key: String): Long? =
        (this[key] as? JsonPrimitive)?.longOrNull

    private fun JsonObject.bool(key: String): Boolean? =
        (this[key] as? JsonPrimitive)?.booleanOrNull

    private val json = Json { ignoreUnknownKeys = true }
}
