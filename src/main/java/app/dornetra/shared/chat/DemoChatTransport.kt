/*
 * Each call to open returns a socket whose incoming flow first sends a hello frame with room
 * times, the caller's profile and fourteen backdated messages, then loops forever emitting random
 * fan messages, occasional reaction counts and online-count changes. Text the caller sends is
 * queued in an unbounded channel and answered by a child coroutine inside the same flow. The
 * history, the live loop and the echoes all build messages through one builder and one id counter,
 * so ids rise across all three. Closing the socket ends only the reply loop; the generator runs
 * until the flow's collector stops.
 */
package app.dornetra.shared.chat

import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * A fake live chat for development: fans say things, reactions land and the online
 * count drifts.
 *
 * There is no server here. The room still speaks the chat wire format: chat ids,
 * chat names, sends acknowledged by `nonce`, a refusal that carries a plain-English
 * reason, reactions and a presence count.
 */
class DemoChatTransport(
    private val me: () -> ChatProfile?,
    private val clock: Clock = Clock.System,
    private val random: Random = Random.Default,
    /** Average milliseconds between incoming messages. */
    private val pace: Long = 2_600,
    private val moderator: Boolean = false,
) : ChatTransport {

  override suspend fun open(eventId: String): ChatSocket {
    val outgoing = Channel<String>(Channel.UNLIMITED)
    // With no profile, open throws a 400 refusal instead of returning a socket.
    val profile = me() ?: throw ChatRefusedException(400, "Pick a chat name first.")

    // The counter is local to each open call, so each socket numbers its own messages: the history
    // takes 1000 to 1013 and live messages continue from 1014.
    var seq = 1_000
    fun message(fan: Fan, text: String, at: Long = clock.nowMillis()) = buildJsonObject {
      val n = seq++
      put("id", "$n")
      put("chatId", fan.id)
      put("name", fan.name)
      // A missing colour is written as an explicit JSON null here, while the hello's you block
      // leaves the key out.
      if (fan.colour != null) put("colour", fan.colour) else put("colour", null as String?)
      put("pro", fan.pro)
      put("text", text)
      put("at", at)
      // Because && binds tighter than ||, this reads as (dash and digit) or contains goal, so "2-1
      // incoming i can feel it" and "we need a goal" are flagged, but "What a save!!" is not.
      put("spoiler", "-" in text && text.any { it.isDigit() } || text.lowercase().contains("goal"))
    }

    // A believable history, oldest first.
    val history = LINES.shuffled(random).take(14).mapIndexed { i, text ->
      message(FANS[i % FANS.size], text, clock.nowMillis() - (14 - i) * 9_000)
    }

    // The history stamps line i at now minus (14 − i) × 9 s, running from 126 s ago to 9 s ago,
    // and reuses fans from the start of the list after the tenth.
    val hello = buildJsonObject {
      put("type", "hello")
      putJsonObject("room") {
        put("eventId", eventId)
        // The room opened one hour ago and closes three hours from now.
        put("opensAt", clock.nowMillis() - 3_600_000)
        put("closesAt", clock.nowMillis() + 3 * 3_600_000)
      }
      // The live loop starts its own copy of this count, so the two are not linked.
      put("online", 1_243)
      putJsonObject("you") {
        put("chatId", profile.chatId)
        put("name", profile.name)
        profile.colour?.let { put("colour", it) }
        // Pro and canPost are always true for the caller, whatever the profile holds.
        put("pro", true)
        put("canPost", true)
        if (moderator) put("moderator", true)
      }
      put("reactions", JsonArray(DEFAULT_REACTIONS.map { JsonPrimitive(it) }))
      put("messages", JsonArray(history))
    }

    return object : ChatSocket {
      override val incoming: Flow<String> = channelFlow {
        // Hello goes out before the reply loop starts, so it is always the first frame collected.
        send(hello.toString())

        // What we do with the fan's own messages — the head nod that says it arrived.
        launch {
          for (raw in outgoing) {
            handle(raw) { send(it) }
          }
        }

        var online = 1_243
        while (true) {
          // The wait is pace/2 plus 0 to pace−1 ms; with 2600 that is 1300 to 3899 ms.
          delay(pace / 2 + random.nextLong(pace))
          send(buildJsonObject {
            put("type", "message")
            put("message", message(FANS.random(random), LINES.random(random)))
          }.toString())

          // About one tick in three adds a reaction frame.
          if (random.nextInt(3) == 0) {
            send(buildJsonObject {
              put("type", "reactions")
              // The reaction is one of the first four defaults, with a count from 1 to 9.
              putJsonObject("counts") { put(DEFAULT_REACTIONS.take(4).random(random), 1 + random.nextInt(9)) }
            }.toString())
          }
          if (random.nextInt(4) == 0) {
            // The change is −20 to 39, so the count drifts upward and has no floor.
            online += random.nextInt(-20, 40)
            send(buildJsonObject { put("type", "online"); put("online", online) }.toString())
          }
        }
      }

      private suspend fun handle(raw: String, emit: suspend (String) -> Unit) {
        // Pings, text that does not parse to an object, and unknown types are dropped with no
        // reply.
        if (raw == "ping") return
        val o = runCatching { Json.parseToJsonElement(raw).jsonObject }.getOrNull() ?: return
        when (o["type"]?.jsonPrimitive?.content) {
          "send" -> {
            val text = o["text"]!!.jsonPrimitive.content
            val nonce = o["nonce"]?.jsonPrimitive?.content
            delay(120)
            // Matching is by substring, so any text containing http or .com is refused, echoing
            // the nonce even when it is null.
            if ("http" in text || ".com" in text) {
              // Links are not for this room.
              emit(buildJsonObject {
                put("type", "refused"); put("nonce", nonce); put("code", "link")
                put("message", "Links, addresses and playlists can't be posted in chat.")
              }.toString())
              return
            }
            val you = Fan(profile.chatId, profile.name, profile.colour, true)
            val m = message(you, text)
            // The ack comes before the echo, so a client can pair its nonce with the id first.
            if (nonce != null) emit(buildJsonObject { put("type", "ack"); put("nonce", nonce); put("id", m["id"]!!) }.toString())
            emit(buildJsonObject { put("type", "message"); put("message", m) }.toString())
          }
          "react" -> {
            val emoji = o["emoji"]!!.jsonPrimitive.content
            delay(300)
            emit(buildJsonObject {
              put("type", "reactions")
              putJsonObject("counts") { put(emoji, 1 + random.nextInt(4)) }
            }.toString())
          }
        }
      }

      override suspend fun send(text: String) { outgoing.send(text) }
      /**
       * Closing the channel ends the reply loop above; the generator keeps running.
       */
      override suspend fun close() { outgoing.close() }
    }
  }

  private fun Clock.nowMillis(): Long = now().toEpochMilliseconds()

  private data class Fan(val id: String, val name: String, val colour: Int?, val pro: Boolean)

  private companion object {
    // Two fans have no colour and go out with a null colour.
    val FANS = listOf(
      Fan("fan01", "harbour_hopper", 0xC8102E, true),
      Fan("fan02", "Mila K", 0x1D428A, false),
      Fan("fan03", "northstand", 0xF2A900, false),
      Fan("fan04", "Tobi", null, false),
      Fan("fan05", "quietkeeper", 0x00843D, true),
      Fan("fan06", "Rae", 0x6CABDD, false),
      Fan("fan07", "terrace.tom", 0xE4002B, false),
      Fan("fan08", "Juno", 0x7A263A, true),
      Fan("fan09", "lowblock", null, false),
      Fan("fan10", "Ines", 0x241F20, false),
    )

    val LINES = listOf(
      "What a save!!", "come on lads", "this ref though 😤", "press higher!!",
      "that was so close", "unreal atmosphere tonight", "sub him on now",
      "back four looking shaky", "BIG chance there", "keeper's having a night",
      "corner, corner, corner", "love this team", "who else is watching from bed",
      "that tackle was clean", "we need a goal", "tempo is so high",
      "offside surely?", "brilliant ball", "nervy last ten mins",
      "great to watch with you lot", "skipper leading by example",
      "2-1 incoming i can feel it",
    )
  }
}
