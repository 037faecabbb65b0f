/*
 * Implements DornetraApi over Ktor HTTP. A derived client stamps app, device and bearer headers
 * on each request, and every generated per-area client shares that client and the trimmed base
 * URL. The chat transport instead gets the plain http client plus a header-building lambda, so
 * both paths send the same identity. The token lambda is called each time headers are built, so a
 * new or cleared token takes effect without rebuilding anything. The chat REST methods unwrap each
 * response through orThrow and map the generated models to chat domain types.
 */
package app.dornetra.shared.api

import app.dornetra.shared.api.generated.apis.AccountApi
import app.dornetra.shared.api.generated.apis.AdminApi
import app.dornetra.shared.api.generated.apis.AlertsApi
import app.dornetra.shared.api.generated.apis.AuthApi
import app.dornetra.shared.api.generated.apis.ChatApi
import app.dornetra.shared.api.generated.apis.CrashesApi
import app.dornetra.shared.api.generated.apis.ProfilesApi
import app.dornetra.shared.api.generated.apis.SportsApi
import app.dornetra.shared.api.generated.apis.SyncApi
import app.dornetra.shared.api.generated.apis.WatchApi
import app.dornetra.shared.api.generated.infrastructure.HttpResponse
import app.dornetra.shared.api.generated.models.AccountDetails
import app.dornetra.shared.api.generated.models.AuthError
import app.dornetra.shared.api.generated.models.ChatAction
import app.dornetra.shared.api.generated.models.ChatProfileInput
import app.dornetra.shared.api.generated.models.ChatReportInput
import app.dornetra.shared.api.generated.models.CheckHandle200Response
import app.dornetra.shared.api.generated.models.Colours
import app.dornetra.shared.api.generated.models.CrashReportInput
import app.dornetra.shared.api.generated.models.CrashReportKind
import app.dornetra.shared.api.generated.models.DeleteAccountRequest
import app.dornetra.shared.api.generated.models.DeviceCodeRequest
import app.dornetra.shared.api.generated.models.DeviceTokenRequest
import app.dornetra.shared.api.generated.models.EntitlementTokenRequest
import app.dornetra.shared.api.generated.models.EntityKind
import app.dornetra.shared.api.generated.models.Error
import app.dornetra.shared.api.generated.models.FollowInput
import app.dornetra.shared.api.generated.models.LibraryDocInput
import app.dornetra.shared.api.generated.models.LibraryKey
import app.dornetra.shared.api.generated.models.OAuthError
import app.dornetra.shared.api.generated.models.PasskeyAssertion
import app.dornetra.shared.api.generated.models.PasskeyRegistration
import app.dornetra.shared.api.generated.models.Playlist
import app.dornetra.shared.api.generated.models.PlaylistPatch
import app.dornetra.shared.api.generated.models.Profile as ApiProfile
import app.dornetra.shared.api.generated.models.ProfileInput
import app.dornetra.shared.api.generated.models.PushTokenInput
import app.dornetra.shared.api.generated.models.SeatGone
import app.dornetra.shared.api.generated.models.SeatRequest
import app.dornetra.shared.api.generated.models.SeatsFull
import app.dornetra.shared.api.generated.models.SelectProfileRequest
import app.dornetra.shared.api.generated.models.Settings
import app.dornetra.shared.api.generated.models.SettingsAlerts
import app.dornetra.shared.api.generated.models.SignInCodeRequest
import app.dornetra.shared.api.generated.models.SignInCodeVerify
import app.dornetra.shared.api.generated.models.SportsEntity
import app.dornetra.shared.api.generated.models.SyncPush
import app.dornetra.shared.api.generated.models.SyncPushPlaylistsInner
import app.dornetra.shared.chat.ChatMe
import app.dornetra.shared.chat.ChatProfile
import app.dornetra.shared.chat.ChatTransport
import app.dornetra.shared.chat.KtorChatTransport
import app.dornetra.shared.chat.ModAction
import app.dornetra.shared.chat.ReportReason
import app.dornetra.shared.crash.CrashReport
import app.dornetra.shared.i18n.Message
import app.dornetra.shared.i18n.Messages
import app.dornetra.shared.model.EventStatus
import app.dornetra.shared.model.Follow
import app.dornetra.shared.model.FollowKind
import app.dornetra.shared.model.League
import app.dornetra.shared.model.Score
import app.dornetra.shared.model.Sport
import app.dornetra.shared.model.SportsEvent
import app.dornetra.shared.model.TeamColours
import app.dornetra.shared.settings.AppSettings
import app.dornetra.shared.storage.PlaylistKind
import app.dornetra.shared.storage.StoredPlaylist
import app.dornetra.shared.sync.LibraryDoc
import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import io.ktor.serialization.kotlinx.json.json
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

public class HttpDornetraApi(
    baseUrl: String,
    http: HttpClient,
    internal val identity: ClientIdentity,
    internal val token: () -> String?,
    private val onUnauthorized: () -> Unit = {},
    private val clock: Clock = Clock.System,
    private val onOutdated: (minimum: String?) -> Unit = {},
) : DornetraApi {

    // config builds a separate client on the same engine, so the caller's http client does not get
    // these default headers.
    private val client = http.config {
        // Failed responses are turned into exceptions by orThrow / authOrThrow.
        expectSuccess = false
        install(ContentNegotiation) { json(json) }
        install(HttpCookies) { storage = PasskeyCookies() }
        defaultRequest {
            // Identity headers on every request.
            header("X-Dornetra-App", "${identity.platform.header}/${identity.appVersion}")
            header("X-Dornetra-Device", identity.deviceId)
            // The device name is URL-encoded so that spaces or non-ASCII characters stay valid in
            // a header; for example, "My Phone" is sent as "My%20Phone".
            header("X-Dornetra-Device-Name", identity.deviceName.encodeURLParameter())
            // When token() returns null, no Authorization header is added at all.
            token()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        }
    }

    // Strips every trailing slash; for example, "api//" becomes "api".
    private val base = baseUrl.trimEnd('/')

    // Generated contract clients share the configured [client].
    private val account = AccountApi(base, client)
    private val auth = AuthApi(base, client)
    private val sports = SportsApi(base, client)
    private val sync = SyncApi(base, client)
    private val alerts = AlertsApi(base, client)
    private val crashes = CrashesApi(base, client)
    private val chatApi = ChatApi(base, client)
    private val admin = AdminApi(base, client)
    private val profilesApi = ProfilesApi(base, client)
    private val watch = WatchApi(base, client)

    override val chat: ChatTransport =
        KtorChatTransport(base, http) {
            buildMap {
                // Identity headers plus the bearer token, read each time headers are built.
                put("X-Dornetra-App", "${identity.platform.header}/${identity.appVersion}")
                put("X-Dornetra-Device", identity.deviceId)
                put("X-Dornetra-Device-Name", identity.deviceName.encodeURLParameter())
                token()?.let { put("Authorization", "Bearer $it") }
            }
        }

    // Chat profile, blocks and reports over REST.
    override suspend fun chatMe(): ChatMe {
        val me = orThrow(chatApi.getChatProfile())
        // A present banned object means banned is true; until stays null when the user is not
        // banned.
        return ChatMe(me.profile?.toChatProfile(), me.banned != null, me.banned?.until)
    }

    override suspend fun saveChatProfile(name: String, teamId: String, acceptRules: Boolean): ChatProfile {
        val input = ChatProfileInput(
            name = name,
            teamId = teamId,
            acceptRules = if (acceptRules) true else null,
        )
        return orThrow(chatApi.putChatProfile(input)).toChatProfile()
    }

    // Duplicate ids collapse into a single set entry.
    override suspend fun chatBlocks(): Set<String> = orThrow(chatApi.listChatBlocks()).chatIds.toSet()

    override suspend fun blockInChat(chatId: String) {
        orThrow(chatApi.blockChatUser(chatId))
    }

    override suspend fun reportChatMessage(eventId: String, messageId: String, reason: ReportReason): Boolean {
        val input = ChatReportInput(
            eventId = eventId,
            messageId = messageId,
            reason = ChatReportInput.Reason.entries.first { it.value == reason.wire },
        )
        // The result is the server's report that the message is now hidden.
        return orThrow(chatApi.reportChatMessage(input)).hidden
    }

    /*
     * Adapts the generated HTTP clients for account, profiles and admin to the DornetraApi interface.
     * Each method calls one generated endpoint, passes the response through orThrow, and maps the
     * generated models onto the shared types. The three clients hold no other state, so calls need
     * no particular order.
     */

    /**
     * Any plan other than PRO becomes Free. A missing profiles limit defaults to 1. proSource is
     * matched to a ProSource entry by name, ignoring case, and first throws NoSuchElementException
     * if no entry matches.
     */
    override suspend fun me(): Me {
        return orThrow(account.getMe()).let { m ->
            Me(
                id = m.id,
                email = m.email,
                plan = if (m.plan == app.dornetra.shared.api.generated.models.Plan.PRO) Plan.Pro else Plan.Free,
                trialEndsAt = m.trialEndsAt,
                limits = Limits(
                    m.limits.playlists,
                    m.limits.follows,
                    m.limits.devices,
                    m.limits.profiles ?: 1,
                ),
                proSource = m.proSource?.let { s ->
                    ProSource.entries.first { it.name.equals(s.value, ignoreCase = true) }
                },
                proExpiresAt = m.proExpiresAt,
                activeProfile = m.activeProfile?.toProfile(),
                country = m.country,
                timeZone = m.timeZone,
            )
        }
    }

    // Deleted profiles are left out of the list.
    override suspend fun profiles(): ProfileList = orThrow(profilesApi.listProfiles()).let { p ->
        ProfileList(
            profiles = p.profiles.filter { it.deletedAt == null }.map { it.toProfile() },
            activeId = p.activeProfileId,
        )
    }

    /**
     * Only the name is trimmed, so " Sam " is sent as "Sam". The handle, pin and playlist ids are
     * sent unchanged.
     */
    override suspend fun createProfile(
        name: String,
        handle: String,
        colour: Int,
        pin: String?,
        playlistIds: List<String>?,
    ): Profile = orThrow(
        profilesApi.createProfile(
            ProfileInput(name = name.trim(), handle = handle, colour = colour, pin = pin, playlistIds = playlistIds),
        ),
    ).toProfile()

    override suspend fun moderateChat(action: ModAction) {
        // Remove sends the message id. Mute and Ban instead send the chat id, along with
        // the hours.
        val body = when (action) {
            is ModAction.Remove -> ChatAction(
                action = ChatAction.Action.REMOVE,
                eventId = action.eventId,
                messageId = action.messageId,
            )
            is ModAction.Mute -> ChatAction(
                action = ChatAction.Action.MUTE,
                eventId = action.eventId,
                chatId = action.chatId,
                hours = action.hours,
            )
            is ModAction.Ban -> ChatAction(
                action = ChatAction.Action.BAN,
                eventId = action.eventId,
                chatId = action.chatId,
                hours = action.hours,
            )
        }
        // The response value is discarded, so orThrow is called only for its effect.
        orThrow(admin.moderateChat(body))
    }

    /*
     * Implements DornetraApi's profile operations over HTTP. Profile updates build a partial JSON
     * object by hand and send it with PATCH through the Ktor client. The response body is checked for
     * a 2xx status, then decoded with a lenient local Json instance and mapped to the app's Profile.
     * Deleting and selecting a profile go through the generated ProfilesApi instead, each result
     * passing through orThrow.
     */
    override suspend fun updateProfile(id: String, change: ProfileChange): Profile {
        // Only the fields present in the change are sent; `pin` and `playlistIds`
        // use an explicit `null` to clear the stored value.
        val updateJson = buildJsonObject {
            // Only the name is trimmed; handle and colour are sent exactly as given.
            change.name?.let { put("name", it.trim()) }
            change.handle?.let { put("handle", it) }
            change.colour?.let { put("colour", it) }
            when (val pin = change.pin) {
                // Field omitted.
                PinChange.Keep -> Unit
                // Explicit `null`: clear the PIN.
                PinChange.Remove -> put("pin", JsonNull)
                // Set a new PIN.
                is PinChange.Set -> put("pin", pin.pin)
            }
            when (val access = change.playlists) {
                null -> Unit
                PlaylistAccess.All -> put("playlistIds", JsonNull)
                is PlaylistAccess.Only -> putJsonArray("playlistIds") { access.ids.forEach { add(it) } }
            }
        }
        // Encoding keeps the id a single path segment, so "a/b" is sent as "a%2Fb".
        val response = client.patch("$base/profiles/${id.encodeURLParameter()}") {
            contentType(ContentType.Application.Json)
            setBody(updateJson)
        }
        // The body is read before the status check, so the same text feeds both the error and the
        // decoded profile.
        val raw = response.bodyAsText()
        if (response.status.value !in 200..299) throw errorFrom(response.status.value, raw)
        return json.decodeFromString<ApiProfile>(raw).toProfile()
    }

    override suspend fun deleteProfile(id: String) {
        profilesApi.deleteProfile(id).orThrow()
    }

    /**
     * The PIN travels in the request body, not the URL.
     */
    override suspend fun selectProfile(id: String, pin: String): Profile =
        profilesApi.selectProfile(id, selectProfileRequest = SelectProfileRequest(pin)).orThrow().toProfile()

    /*
     * Adapts the generated profile, sync and watch HTTP clients to the DornetraApi contract and turns
     * their response models into the app's own result types. Most calls go through orThrow, so a
     * failed request becomes an exception. Seat requests check the status code first, so a 409 comes
     * back as a Full result rather than an error.
     */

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

    /*
     * Performs seat operations over the generated WatchApi client and turns HTTP statuses and error
     * bodies into SeatResult or RenewResult values, or into exceptions. takeRecordingSeat turns a 409
     * into either TooManyRecordingsException or a Full result, and gives back a seat taken without
     * recording support. renewSeat turns a 410 into Bumped or Expired, and releaseSeat only checks for
     * errors. Statuses without special handling go through orThrow. One shared lenient Json instance
     * parses the error bodies.
     */

  override suspend fun takeRecordingSeat(playlistId: String, title: String, eventId: String?, force: Boolean): SeatResult {
    // A 409 carries either a "too_many_recordings" error or the seats_full
    // body; every other status goes through orThrow.
    val response = watch.takeSeat(
      SeatRequest(
        playlistId =
          playlistId,
        title =
          title.take(
            80,
          ),
        eventId =
          eventId,
        providerActive = null,
        force = force.takeIf {
          // takeIf sends null rather than false when force is off.
          it
        },
        recording =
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
      json.decodeFromString(SeatGone.serializer(), response.response.bodyAsText())
    } catch (e: Exception) {
      null
    }
    // A BUMPED body without a profile name reports the account owner text instead.
    return if (gone?.error == SeatGone.Error.BUMPED) RenewResult.Bumped(gone.byProfileName ?: Messages.text(Message.ACCOUNT_OWNER)) else RenewResult.Expired
  }

  override suspend fun releaseSeat(id: String) {
    watch.releaseSeat(id).orThrow()
  }

    /*
     * Adapts the app's DornetraApi calls onto four generated HTTP clients, turning app models into
     * request bodies and reading fields from the responses. Every call passes its response through
     * orThrow before any field is used, so each method either returns a value or lets orThrow decide
     * how a failure surfaces.
     */
    // Calls the generated APIs for the entitlement token, crash reports,
    // push registration, account deletion and follows.

    /**
     * Sends an empty EntitlementTokenRequest and returns only the token field of the response.
     */
    override suspend fun entitlementToken(): String =
        account.getEntitlementToken(entitlementTokenRequest = EntitlementTokenRequest()).orThrow().token

    override suspend fun sendCrashReport(report: CrashReport) {
        // Empty causeTypes and logs lists are sent as null. The kind string is matched against
        // each CrashReportKind value, so an unknown kind becomes null instead of failing the
        // report.
        crashes.sendCrashReport(
            CrashReportInput(
                exceptionType = report.exceptionType,
                frames = report.frames,
                fatal = report.fatal,
                occurredAt = report.occurredAt,
                causeTypes = report.causeTypes.takeIf { it.isNotEmpty() },
                thread = report.thread,
                osVersion = report.osVersion,
                kind = report.kind?.let { k -> CrashReportKind.entries.firstOrNull { it.value == k } },
                message = report.message,
                screen = report.screen,
                device = report.device,
                logs = report.logs?.takeIf { it.isNotEmpty() },
                note = report.note,
            ),
        ).orThrow()
    }

    /**
     * Always registers under the FCM provider and returns the server's alertsActive flag.
     */
    override suspend fun registerPushToken(token: String): Boolean =
        alerts.registerPushToken(
            PushTokenInput(provider = PushTokenInput.Provider.FCM, token = token),
        ).orThrow().alertsActive

    override suspend fun deleteAccount() {
        // The request carries the DELETE confirmation constant, so no other confirmation value is
        // ever sent.
        account.deleteAccount(DeleteAccountRequest(DeleteAccountRequest.Confirm.DELETE)).orThrow()
    }

    /**
     * Follows with a deletedAt value are dropped before conversion, so callers only receive
     * follows that have not been deleted.
     */
    override suspend fun follows(): List<Follow> =
        sync.listFollows().orThrow().follows
            .filter { it.deletedAt == null }
            .map { it.toFollow() }

    /*
     * Implements DornetraApi on the generated sports and sync clients, passing each response through
     * orThrow before mapping its payload to domain types with toFollow or toSearchResult.
     */
    // Overrides that follow and unfollow an item, search sports entities, and list leagues, teams and
    // players through the generated APIs.

    override suspend fun follow(id: String, kind: FollowKind): Follow =
        sync.follow(FollowInput(id)).orThrow().toFollow()

    override suspend fun unfollow(id: String) {
        // A 404 response is treated as success
        val r = sync.unfollow(id)
        // The status check has to run before orThrow, so a 404 returns before orThrow sees it.
        if (r.status == 404) return
        r.orThrow()
    }

    override suspend fun search(query: String, kind: FollowKind?): List<SearchResult> {
        // A blank query such as "  " returns an empty list with no request; otherwise the trimmed
        // query is sent, and a null kind is passed as a null kind.
        if (query.isBlank()) return emptyList()
        return sports.searchSports(q = query.trim(), kind = kind?.toEntityKind()).orThrow()
            .results.map { it.toSearchResult() }
    }

    override suspend fun leagues(): List<SearchResult> =
        sports.listLeagues().orThrow().results.map { it.toSearchResult() }

    /**
     * Teams and players are listed under a parent id and mapped the same way as leagues.
     */
    override suspend fun teams(leagueId: String): List<SearchResult> =
        sports.listLeagueTeams(leagueId).orThrow().results.map { it.toSearchResult() }

    override suspend fun players(teamId: String): List<SearchResult> =
        sports.listTeamPlayers(teamId).orThrow().results.map { it.toSearchResult() }

    /*
     * Implements DornetraApi over two generated HTTP clients: SportsApi serves the schedule and game
     * search, and SyncApi pushes and pulls playlist changes. Each call unwraps its response with
     * orThrow before reading fields, so whatever failure orThrow reports reaches the caller. Generated
     * models are converted to app types such as SportsEvent, StoredPlaylist and LibraryDoc before they
     * are returned.
     */

    override suspend fun schedule(from: Instant, to: Instant): List<SportsEvent> =
        sports.getSchedule(from=from, to=to)
            .orThrow().events.map { it.toEvent() }

    /**
     * A blank or whitespace-only query becomes null, so "  " sends no q at all; entityId is passed
     * unchanged as the entity filter.
     */
    override suspend fun searchGames(query: String?, entityId: String?): List<SportsEvent> =
        sports.searchEvents(
            q = query?.trim()?.takeIf { it.isNotEmpty() },
            entity = entityId,
        ).orThrow()
            .events.map { it.toEvent() }

    override suspend fun pushPlaylists(playlists: List<StoredPlaylist>): SyncPushResult {
        // An empty list returns an empty result without making a request.
        if (playlists.isEmpty()) return SyncPushResult(emptyList(), emptyMap())
        // Each stored playlist maps field for field, including deletedAt; isM3u true selects M3U
        // and anything else XTREAM.
        val body = SyncPush(
            playlists.map { p ->
                SyncPushPlaylistsInner(
                    createdAt = p.createdAt,
                    epgUrl = p.epgUrl,
                    id = p.id,
                    kind = if (p.isM3u) SyncPushPlaylistsInner.Kind.M3U else SyncPushPlaylistsInner.Kind.XTREAM,
                    name = p.name,
                    password = p.password,
                    server = p.server,
                    updatedAt = p.updatedAt,
                    username = p.username,
                    userAgent = p.userAgent,
                    // A zero offset is left out of the request
                    guideOffsetMinutes = p.guideOffsetMinutes.takeIf { it != 0 },
                    deletedAt = p.deletedAt,
                )
            },
        )
        val result = sync.pushChanges(body).orThrow()
        // The playlists the server returns are converted back to stored form, and rejected entries
        // of any other kind are dropped.
        return SyncPushResult(
            result.playlists.map { it.toStored() },
            // Only playlist rejections are reported, keyed by playlist id
            result.rejected
                .filter { it.kind.value == "playlist" }
                .associate { it.id to it.error.message },
        )
    }

    override suspend fun pullChanges(since: String?): SyncPage {
        // The since argument is forwarded as given, with null allowed. The page carries back the
        // server's cursor and hasMore. A missing settings value stays null, and a missing library
        // list becomes empty.
        val delta = sync.pullChanges(since = since).orThrow()
        return SyncPage(
            cursor = delta.cursor,
            hasMore = delta.hasMore,
            playlists = delta.playlists.map { it.toStored() },
            settings = delta.settings?.toAppSettings(),
            library = delta.library.orEmpty().map { doc ->
                LibraryDoc(doc.key.value, doc.data, doc.updatedAt)
            },
        )
    }

    /*
     * Implements DornetraApi on top of the generated AuthApi and SyncApi clients, translating the
     * app's own models into generated request models and back. Sync uploads and the start of device
     * sign-in pass their responses through orThrow before mapping them. startDeviceSignIn returns a
     * device code with an absolute expiry from the injected clock, and callers then pass that code to
     * pollDeviceSignIn until it yields a final result. The companion's lenient Json reads the
     * sign-in error bodies.
     */
    // Converts between the app's library document and the generated API model.
    override suspend fun putLibrary(doc: LibraryDoc): LibraryDoc = orThrow(
        sync.putLibrary(
            LibraryKey.entries.first { it.value == doc.key },
            LibraryDocInput(data = doc.data, updatedAt = doc.updatedAt),
        ),
    ).let { LibraryDoc(key = it.key.value, data = it.data, updatedAt = it.updatedAt) }

    override suspend fun putSettings(settings: AppSettings): AppSettings = orThrow(
        sync.putSettings(
            Settings(
                spoilerFree = settings.spoilerFree,
                audioLanguage = settings.audioLanguage,
                alerts = SettingsAlerts(settings.kickoffAlerts, settings.liveAlerts),
                updatedAt = settings.updatedAt,
            ),
        ),
    ).toAppSettings()

    override suspend fun startDeviceSignIn(): DeviceCode {
        val response = orThrow(
            auth.startDeviceSignIn(
                DeviceCodeRequest(
                    clientId = DeviceCodeRequest.ClientId.entries.first {
                        // first throws NoSuchElementException when the platform's client id
                        // matches no generated ClientId entry, so an unknown platform fails before
                        // any request is sent.
                        it.value == identity.platform.clientId
                    },
                ),
            ),
        )
        return DeviceCode(
            deviceCode = response.deviceCode,
            userCode = response.userCode.formatUserCode(),
            verificationUrl = response.verificationUri.removePrefix("https://"),
            expiresAt = clock.now() + response.expiresIn.toDuration(DurationUnit.SECONDS),
            pollIntervalSeconds = response.interval,
            verificationUrlComplete = response.verificationUriComplete,
        )
    }

    override suspend fun pollDeviceSignIn(deviceCode: String): DeviceTokenResult {
        // Unlike the other calls this response is not passed to orThrow, because a non-success
        // status here usually carries an expected OAuth state rather than a failure.
        val response = auth.pollDeviceSignIn(
            DeviceTokenRequest(
                grantType = DeviceTokenRequest
                    .GrantType.URN_COLON_IETF_COLON_PARAMS_COLON_OAUTH_COLON_GRANT_MINUS_TYPE_COLON_DEVICE_CODE,
                deviceCode = deviceCode,
                clientId = identity.platform.clientId,
            ),
        )
        if (response.success) {
            return DeviceTokenResult.Approved(response.body().accessToken)
        }
        // An unreadable error body is treated as an unknown error.
        val oauthError = try {
            json.decodeFromString(
                OAuthError.serializer(),
                response.response.bodyAsText(),
            ).error
        } catch (_: Exception) {
            null
        }
        // A null from the catch above, or any error not listed, falls to the else branch and
        // throws ApiException with the HTTP status and the raw error code when one was decoded.
        return when (oauthError) {
            OAuthError.Error.AUTHORIZATION_PENDING -> DeviceTokenResult.Pending
            OAuthError.Error.SLOW_DOWN -> DeviceTokenResult.SlowDown
            OAuthError.Error.EXPIRED_TOKEN -> DeviceTokenResult.Expired
            OAuthError.Error.ACCESS_DENIED -> DeviceTokenResult.Denied
            else -> throw ApiException(response.status, oauthError?.value, "Sign-in failed")
        }
    }

    override suspend fun signOut() {
        orThrow(auth.signOut())
    }

    /*
     * Adapts the generated AuthApi client to the DornetraApi interface for email-code and passkey
     * sign-in. Most methods build a request model, call auth, and pass the response through
     * authOrThrow before reading a token or converting the options body to a string. Passkey JSON from
     * the caller is parsed into a JsonObject with one shared Json instance that ignores unknown keys.
     */

    override suspend fun sendSignInCode(email: String) {
        authOrThrow(auth.sendSignInCode(SignInCodeRequest(email.trim(), SignInCodeRequest.Type.SIGN_MINUS_IN)))
    }

    override suspend fun signInWithCode(email: String, code: String): String {
        return authOrThrow(
            auth.signInWithCode(SignInCodeVerify(email.trim(), code.filter { it.isDigit() })),
        ).token
    }

    override suspend fun passkeySignInOptions(): String =
        authOrThrow(auth.passkeySignInOptions()).toString()

    override suspend fun passkeySignIn(assertionJson: String): String {
        val assertion = PasskeyAssertion(json.decodeFromString(JsonObject.serializer(), assertionJson))
        return authOrThrow(auth.passkeySignIn(assertion)).session.token
    }

    override suspend fun passkeyRegisterOptions(name: String): String =
        authOrThrow(auth.passkeyRegisterOptions(name = name)).toString()

    override suspend fun passkeyRegister(attestationJson: String, name: String) {
        val registration = PasskeyRegistration(json.decodeFromString(JsonObject.serializer(), attestationJson), name)
        // Success is checked on the raw response, so only an unsuccessful one reaches authOrThrow.
        val response = auth.passkeyVerifyRegistration(registration)
        if (response.success) {
            return
        }
        authOrThrow(response)
    }

    /*
     * Turns failed responses into typed exceptions.
     * With expectSuccess off, responses go through authOrThrow or orThrow, which read the body text
     * and pass it to errorFrom. errorFrom decodes it with the shared lenient Json, calls
     * onUnauthorized or onOutdated as side effects, and returns the exception that the caller throws.
     */
    // A non-success answer that is not a 401, a 426 or a 5xx is a rejected sign-in;
    // everything else goes through orThrow.
    private suspend fun <T> HttpResponse<T>.authOrThrow(): T =
        if (!success && status != 401 &&
            status != 426 &&
            status < 500
        ) {
            // The body can fail to parse (HTML, a proxy error page); then no code is known.
            val error = try {
                json.decodeFromString<AuthError>(response.bodyAsText())
            } catch (e: Exception) {
                null
            }
            // Both the status and the possibly null code go to signInMessage, so a message is
            // produced even when the body did not parse.
            throw SignInException(error?.code, signInMessage(status, error?.code))
        } else {
            orThrow()
        }

    @JvmName("authOrThrowOf")
    private suspend fun <T> authOrThrow(r: HttpResponse<T>): T = r.authOrThrow()

    @JvmName("orThrowOf")
    private suspend fun <T> orThrow(r: HttpResponse<T>): T = r.orThrow()

    private suspend fun <T> HttpResponse<T>.orThrow(): T {
        // Only the success path decodes the typed body.
        if (success) return body()
        throw errorFrom(status, response.bodyAsText())
    }

    private fun errorFrom(status: Int, text: String): Exception {
        val err = try {
            json.decodeFromString<Error>(text)
        } catch (e: Exception) {
            null
        }
        // This is used whenever the body is not valid Error JSON or has no message.
        val message = err?.message ?: "Dornetra isn't responding right now"
        return when {
            status == 401 -> {
                onUnauthorized()
                UnauthorizedException(message)
            }
            err?.error == Error.Error.WRONG_PIN -> WrongPinException(message)
            err?.error == Error.Error.HANDLE_TAKEN -> HandleTakenException(message)
            err?.error == Error.Error.OWNER_ONLY -> OwnerOnlyException(message)
            // If the body gives no limit, the label "plan" is used.
            err?.error == Error.Error.PLAN_LIMIT -> PlanLimitException(err.limit?.value ?: "plan", message, err.max)
            // A 500 with an unreadable body ends here as ApiException(500, null, fallback
            // message).
            status != 426 && err?.error != Error.Error.APP_OUTDATED -> ApiException(status, err?.error?.value, message)
            // A 426 or APP_OUTDATED: the app needs updating.
            else -> {
                onOutdated(err?.minVersion)
                AppOutdatedException(err?.minVersion, message)
            }
        }
    }

    private companion object {
        /**
         * Unknown keys are ignored, so extra fields in error bodies don't make decoding fail; enum
         * names are matched regardless of case, and null properties are left out when encoding.
         */
        val json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            decodeEnumsCaseInsensitive = true
        }
    }
}

/*
 * Converts the backend's generated API models into the app's own model types, and turns sign-in
 * error codes into localised text. Each private extension maps one generated type. Larger mappers,
 * such as those for events, follows and search results, call the smaller ones for kinds, colours
 * and sports. Data therefore flows from a generated object through these helpers into a shared
 * model. Entity kinds and follow kinds are mapped in both directions.
 */

/** Localised sign-in failure text for an HTTP [status] and server error [code]. */
fun signInMessage(status: Int, code: String?): String = when (code) {
    "INVALID_OTP" -> Messages.text(Message.OTP_INVALID)
    "OTP_EXPIRED" -> Messages.text(Message.OTP_EXPIRED)
    "TOO_MANY_ATTEMPTS" -> Messages.text(Message.OTP_TOO_MANY)
    else -> when {
        // This branch is reached only for codes other than the three OTP ones, so HTTP 429 takes
        // priority over the code checks below: status 429 with code INVALID_EMAIL yields the
        // too-many text.
        status == 429 -> Messages.text(Message.OTP_TOO_MANY)
        code == "INVALID_EMAIL" -> Messages.text(Message.EMAIL_INVALID)
        // The substring checks run in order, so a code containing both words, such as
        // PASSKEY_CHALLENGE, yields the passkey-failed text rather than the timeout text.
        code?.contains("PASSKEY") == true -> Messages.text(Message.PASSKEY_FAILED)
        code?.contains("CHALLENGE") == true -> Messages.text(Message.PASSKEY_TIMEOUT)
        else -> Messages.text(Message.SIGN_IN_FAILED)
    }
}

/**
 * This is an exhaustive when with no else branch, so adding an EntityKind entry breaks compilation
 * until it is mapped here and in toEntityKind.
 */
private fun EntityKind.toFollowKind() = when (this) {
    EntityKind.LEAGUE -> FollowKind.League
    EntityKind.TEAM -> FollowKind.Team
    EntityKind.PLAYER -> FollowKind.Player
}

private fun app.dornetra.shared.api.generated.models.Profile.toProfile() =
    Profile(id, name, handle, colour, owner, hasPin, playlistIds, locked)
/**
 * The arguments are positional and must follow Seat's constructor order; a null recording becomes
 * false.
 */
private fun app.dornetra.shared.api.generated.models.Seat.toSeat() =
    Seat(id, playlistId, profileId, profileName, colour, deviceName, title, overLimit, tile, recording == true)
private fun app.dornetra.shared.api.generated.models.ChatProfile.toChatProfile() =
    ChatProfile(chatId, name, teamId, colour)

private fun Colours.toTeamColours() = TeamColours(primary, secondary)

private fun FollowKind.toEntityKind() = when (this) {
    FollowKind.League -> EntityKind.LEAGUE
    FollowKind.Team -> EntityKind.TEAM
    FollowKind.Player -> EntityKind.PLAYER
}

private fun SportsEntity.toSearchResult() = SearchResult(
    id, kind.toFollowKind(), name, detail, colours?.toTeamColours(), sport.toSport(),
)

/**
 * The follow's locked flag comes from the wrapper; every other field comes from its entity.
 */
private fun app.dornetra.shared.api.generated.models.Follow.toFollow() = entity.toFollow(locked)

private fun SportsEntity.toFollow(locked: Boolean) =
    Follow(id, kind.toFollowKind(), name, colours?.toTeamColours(), aliases, locked)

/**
 * Underscores are removed and case is ignored, so ICE_HOCKEY would match an entry named IceHockey
 * if one exists; a value that matches nothing falls back to Other.
 */
private fun app.dornetra.shared.api.generated.models.Sport.toSport() =
    Sport.entries.firstOrNull { it.name.equals(value.replace("_", ""), ignoreCase = true) } ?: Sport.Other

/**
 * The status must match an EventStatus name, ignoring case, or first throws
 * NoSuchElementException. A missing followed list becomes an empty set, and a null score stays
 * null.
 */
private fun app.dornetra.shared.api.generated.models.SportsEvent.toEvent() = SportsEvent(
    id = id,
    league = League(league.id, league.name, league.sport.toSport(), league.aliases),
    name = name,
    participants = participants.map {
        app.dornetra.shared.model.Team(it.id, it.name, it.aliases, it.colours?.toTeamColours())
    },
    start = start,
    end = end,
    status = EventStatus.entries.first { it.name.equals(status.value, ignoreCase = true) },
    followed = followed.orEmpty().toSet(),
    score = score?.let { Score(it.home, it.away) },
)

/**
 * Flattens the nested alert settings into the top-level kickoff and live fields.
 */
private fun Settings.toAppSettings() = AppSettings(
    spoilerFree = spoilerFree,
    audioLanguage = audioLanguage,
    kickoffAlerts = alerts.kickoff,
    liveAlerts = alerts.live,
    updatedAt = updatedAt,
)

/** Maps an API playlist to a stored row. */
private fun Playlist.toStored() = StoredPlaylist(
    id = id,
    name = name,
    server = server,
    username = username,
    password = password,
    createdAt = createdAt,
    updatedAt = updatedAt,
    deletedAt = deletedAt,
    locked = locked,
    kind = if (kind == Playlist.Kind.M3U) PlaylistKind.M3u
    else PlaylistKind.Xtream,
    epgUrl = epgUrl,
    userAgent = userAgent,
    guideOffsetMinutes = guideOffsetMinutes ?: 0,
)

/**
 * Shows a bare 8-character code as `XXXX-XXXX`; any other value is
 * returned unchanged.
 */
private fun String.formatUserCode(): String =
    if (length == 8 && '-' !in this) "${substring(0, 4)}-${substring(4)}"
    else this
