/*
 * Adapts the generated profile, sync and watch HTTP clients to the DornetraApi contract and turns
 * their response models into the app's own result types. Most calls go through orThrow, so a
 * failed request becomes an exception. Seat requests check the status code first, so a 409 comes
 * back as a Full result rather than an error.
 */
package app.dornetra.shared.api

import app.dornetra.shared.api.generated.apis.ProfilesApi
import app.dornetra.shared.api.generated.apis.SyncApi
import app.dornetra.shared.api.generated.apis.WatchApi
import app.dornetra.shared.api.generated.models.AccountDetails
import app.dornetra.shared.api.generated.models.CheckHandle200Response
import app.dornetra.shared.api.generated.models.PlaylistPatch
import app.dornetra.shared.api.generated.models.SeatRequest
import app.dornetra.shared.api.generated.models.SeatsFull

import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText

import kotlinx.serialization.json.Json

class HttpDornetraApi(
  private val client: HttpClient,
  private val sync: SyncApi,
  private val profilesApi: ProfilesApi,
  private val watch: WatchApi,
) : DornetraApi {

  override suspend fun checkHandle(handle: String): HandleProblem? {
    // Handles shorter than 3 or longer than 20 characters are rejected here without a request; for
    // example, a 2-character handle returns NotAllowed.
    if (handle.length !in 3..20) return HandleProblem.NotAllowed
    // A null reason means the handle is available; any reason other than TAKEN or RESERVED is
    // reported as NotAllowed.
    return when (profilesApi.checkHandle(handle).orThrow().reason) {
      null -> null
      CheckHandle200Response.Reason.TAKEN -> HandleProblem.Taken
      CheckHandle200Response.Reason.RESERVED -> HandleProblem.Reserved
      else -> HandleProblem.NotAllowed
    }
  }

  override suspend fun updateAccountDetails(country: String, timeZone: String): Me {
    profilesApi.updateAccountDetails(AccountDetails(country, timeZone)).orThrow()
    // Runs only after the update succeeds, and returns the profile fetched again through me().
    return me()
  }

  override suspend fun reportMaxConnections(playlistId: String, maxConnections: Int) {
    // The patch sets only maxConnections.
    sync.updatePlaylist(
      playlistId,
      PlaylistPatch(maxConnections = maxConnections),
    ).orThrow()
  }

  override suspend fun takeSeat(
    playlistId: String,
    title: String,
    eventId: String,
    providerActive: Int?,
    force: Boolean,
    tile: Int?,
  ): SeatResult {
    // The title is cut to its first 80 characters, and force is sent as true or null, never as
    // false.
    val response = watch.takeSeat(
      SeatRequest(
        playlistId = playlistId,
        title = title.take(80),
        eventId = eventId,
        providerActive = providerActive,
        force = if (force) true else null,
        tile = tile,
      ),
    )

    // 409 means every seat is in use; the body then describes the occupied seats
    if (response.status == 409) {
      // The lenient decoder lets the 409 body carry fields that SeatsFull does not declare.
      val full = json.decodeFromString(SeatsFull.serializer(), response.response.bodyAsText())
      return SeatResult.Full(
        maxConnections = full.maxConnections,
        seats = full.seats.map { it.toSeat() },
        freeElsewhere = full.freeElsewhere,
        canBump = full.canBump,
      )
    }
    // Every status other than 409 goes through orThrow before the seat is mapped.
    return SeatResult.Taken(response.orThrow().toSeat())
  }

  private companion object {
    /**
     * Shared by all instances; ignoring unknown keys keeps decoding from failing on extra fields.
     */
    val json = Json { ignoreUnknownKeys = true }
  }
}
