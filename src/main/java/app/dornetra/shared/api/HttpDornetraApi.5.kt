/*
 * Performs seat operations over the generated WatchApi client and turns HTTP statuses and error
 * bodies into SeatResult or RenewResult values, or into exceptions. takeRecordingSeat turns a 409
 * into either TooManyRecordingsException or a Full result, and gives back a seat taken without
 * recording support. renewSeat turns a 410 into Bumped or Expired, and releaseSeat only checks for
 * errors. Statuses without special handling go through orThrow. One shared lenient Json instance
 * parses the error bodies.
 */
package app.dornetra.shared.api

import app.dornetra.shared.api.generated.apis.WatchApi
import app.dornetra.shared.api.generated.infrastructure.HttpResponse
import app.dornetra.shared.api.generated.models.SeatGone
import app.dornetra.shared.api.generated.models.SeatRequest
import app.dornetra.shared.api.generated.models.SeatsFull
import app.dornetra.shared.i18n.Message
import app.dornetra.shared.i18n.Messages
import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class HttpDornetraApi : DornetraApi {
  private val client: HttpClient
  private val watch: WatchApi

  private companion object {
    /**
     * Unknown keys are ignored, so extra fields in error bodies don't make decoding fail.
     */
    private val json = Json {
      ignoreUnknownKeys = true
    }
  }

  override suspend fun takeRecordingSeat(playlistId: String, title: String, eventId: String?, force: Boolean): SeatResult {
    // A 409 carries either a "too_many_recordings" error or the seats_full
    // body; every other status goes through orThrow.
    val response = watch.takeSeat(
      SeatRequest(
        sourcePlaylistId =
          playlistId,
        title =
          title.take(
            80,
          ),
        eventId =
          eventId,
        null,
        force = force.takeIf {
          // takeIf sends null rather than false when force is off.
          it
        },
        includeProfileId =
          true,
      ),
    )
    if (response.status == 409) {
      val body = response.response.bodyAsText()
      // The reason is null when the body has no string "error" field, which falls through to the
      // seats_full decode.
      val reason = json.parseToJsonElement(body).jsonObject["error"]?.jsonPrimitive?.contentOrNull
      if (reason == "too_many_recordings") {
        val max = json.parseToJsonElement(
          body,
        ).jsonObject["max"]?.jsonPrimitive?.intOrNull ?: 4
        throw TooManyRecordingsException(
          max,
          Messages.text(Message.TOO_MANY_RECORDINGS, max),
        )
      }
      // A 409 body that isn't SeatsFull-shaped makes this decode throw.
      val full = json.decodeFromString(SeatsFull.serializer(), body)
      return SeatResult.Full(full.maxConnections, full.seats.map { s -> s.toSeat() }, full.freeElsewhere, full.canBump)
    }
    val seat = response.orThrow()
    // A null recording flag counts as unsupported too.
    if (seat.recording != true) {
      // The server took a seat but doesn't support recording: release it
      // again and report recording as unavailable.
      runCatching { watch.releaseSeat(seat.id) }
      throw ApiException(
        501,
        "recording_unsupported",
        "Recording isn't available on the server yet.",
      )
    }
    return SeatResult.Taken(seat.toSeat())
  }

  override suspend fun renewSeat(id: String): RenewResult {
    // A 410 is answered from its body, so it skips orThrow. Only a body whose
    // error is BUMPED counts as a bump; anything else, including an
    // unreadable body, reads as Expired.
    val response = watch.renewSeat(id)
    if (response.status != 410) {
      response.orThrow()
      return RenewResult.Renewed
    }
    val gone = try {
      val body = response.response.bodyAsText()
      json.decodeFromString(SeatGone.serializer(), body)
    } catch (e: Exception) {
      null
    }
    // A BUMPED body without a profile name reports the account owner text instead.
    return if (gone?.error == SeatGone.Error.BUMPED) RenewResult.Bumped(gone.byProfileName ?: Messages.text(Message.ACCOUNT_OWNER)) else RenewResult.Expired
  }

  override suspend fun releaseSeat(id: String) {
    watch.releaseSeat(id).orThrow()
  }
}
