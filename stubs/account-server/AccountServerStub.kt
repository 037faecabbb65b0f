/*
 * Stand-in for the Dornetra account server (the REST API the generated clients in api/generated
 * call, and the chat websocket), for tests. It is not the real server: a Ktor CIO server on
 * 127.0.0.1 (a free port) that turns each request into a call on a DornetraApi, by default the
 * module's own in-memory FakeDornetraApi, and its results and exceptions into the JSON bodies and
 * statuses the client maps (401, 426 app_outdated, plan_limit, wrong_pin, owner_only, 404, 409
 * seats full / too_many_recordings, 410 seat gone, auth errors as {code, message}).
 *  - Every path but the sign-in ones needs "Authorization: Bearer <token>" with a token this server
 *    issued; with minVersion set, an older "X-Dornetra-App: <platform>/<version>" gets a 426.
 *  - Sign-in is plain: a device code is approved on the poll after the first (which is pending);
 *    an e-mail code is made up here and read by the test with codeSentTo(email); a passkey
 *    credential is accepted when its response.clientDataJSON (base64url JSON) carries the challenge
 *    this server handed out in the "dornetra_passkey" cookie of the same client, with type
 *    webauthn.get (sign-in) or webauthn.create (register).
 *  - A seat released from another device than the one that took it reads as bumped by the
 *    releasing profile on its next renewal.
 *  - POST /entitlement/token is always refused: this server signs no entitlement tokens.
 *  - Chat: /chat/rooms/{eventId} sends hello, answers "ping" with "pong", acks sends and passes
 *    messages, reaction taps and online counts to every socket of the room; banned viewers get 403.
 * Fields the Fake does not keep (seat times and device id, profile and follow dates, a follow's
 * sport, the chat rules date) are sent as 0, the device name, or "other".
 */
package stubs.accountserver

import app.dornetra.shared.api.ApiException
import app.dornetra.shared.api.DornetraApi
import app.dornetra.shared.api.FakeDornetraApi
import app.dornetra.shared.api.HandleProblem
import app.dornetra.shared.api.PinChange
import app.dornetra.shared.api.PlanLimitException
import app.dornetra.shared.api.PlaylistAccess
import app.dornetra.shared.api.ProfileChange
import app.dornetra.shared.api.RenewResult
import app.dornetra.shared.api.SeatResult
import app.dornetra.shared.api.SignInException
import app.dornetra.shared.api.TooManyRecordingsException
import app.dornetra.shared.api.generated.models.*
import app.dornetra.shared.api.generated.models.Error as ApiError
import app.dornetra.shared.api.signInMessage
import app.dornetra.shared.chat.DEFAULT_REACTIONS
import app.dornetra.shared.chat.ModAction
import app.dornetra.shared.chat.ReportReason
import app.dornetra.shared.crash.CrashReport
import app.dornetra.shared.model.FollowKind
import app.dornetra.shared.settings.AppSettings
import app.dornetra.shared.storage.PlaylistKind
import app.dornetra.shared.storage.StoredPlaylist
import app.dornetra.shared.update.Version
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.call
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.path
import io.ktor.server.request.receiveText
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.patch
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import io.ktor.server.routing.routing
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import app.dornetra.shared.api.Me as AppMe
import app.dornetra.shared.api.Plan as AppPlan
import app.dornetra.shared.api.Profile as AppProfile
import app.dornetra.shared.api.SearchResult as AppSearchResult
import app.dornetra.shared.api.Seat as AppSeat
import app.dornetra.shared.chat.ChatProfile as AppChatProfile
import app.dornetra.shared.model.Follow as AppFollow
import app.dornetra.shared.model.Sport as AppSport
import app.dornetra.shared.model.SportsEvent as AppSportsEvent
import app.dornetra.shared.model.TeamColours
import app.dornetra.shared.sync.LibraryDoc as AppLibraryDoc

class AccountServerStub(
    private val clock: Clock = Clock.System,
    /** Holds the account; every account call is handed to it. */
    val api: DornetraApi = FakeDornetraApi(clock = clock),
) : AutoCloseable {
    /** When set, apps reporting an older version get 426 app_outdated. */
    @Volatile var minVersion: String? = null

    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false } // reads what the client sends: null fields left out
    // The Fake is not thread-safe: every REST call runs under this lock.
    private val lock = Mutex()
    private val tokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val codes = ConcurrentHashMap<String, String>()
    // device code → (expiry, polls so far)
    private val deviceCodes = HashMap<String, Pair<Instant, Int>>()
    private val challenges = HashSet<String>()
    // Seats handed out (with the taking device), so a renewal can answer with the seat; a seat
    // released from another device is bumped, and its renewal names who stopped it.
    private val seats = HashMap<String, Pair<AppSeat, String?>>()
    private val bumped = HashMap<String, String>()
    private val rooms = ConcurrentHashMap<String, MutableSet<DefaultWebSocketServerSession>>()
    private val messageIds = AtomicLong()

    private val server = embeddedServer(CIO, host = "127.0.0.1", port = 0) { module() }
    val port: Int get() = runBlocking { server.engine.resolvedConnectors().first().port }
    val baseUrl: String get() = "http://127.0.0.1:$port"

    fun start(): AccountServerStub = apply { server.start(wait = false) }
    override fun close() = server.stop(100, 1_000)

    /** The sign-in code last e-mailed to [email], or null. */
    fun codeSentTo(email: String): String? = codes[email.trim().lowercase()]

    private val openPaths = setOf(
        "/auth/device/code", "/auth/device/token", "/auth/email-otp/send-verification-otp",
        "/auth/sign-in/email-otp", "/auth/passkey/generate-authenticate-options",
        "/auth/passkey/verify-authentication",
    )

    private fun Application.module() {
        install(WebSockets)
        intercept(ApplicationCallPipeline.Plugins) {
            val path = call.request.path()
            val app = call.request.headers["X-Dornetra-App"]?.substringAfter('/')?.let { Version.parse(it) }
            val min = minVersion?.let { Version.parse(it) }
            val token = call.request.headers[HttpHeaders.Authorization]?.removePrefix("Bearer ")
            val room = path.startsWith("/chat/rooms/")
            val refusal = when {
                app != null && min != null && app < min ->
                    426 to problem("app_outdated", "Update the app to keep watching.") { put("minVersion", minVersion) }
                path !in openPaths && token !in tokens -> 401 to problem("unauthorized", "Sign in again.")
                room && lock.withLock { api.chatMe() }.banned -> 403 to problem("forbidden", "You're banned from chat.")
                else -> null
            }
            if (refusal != null) {
                call.send(refusal.first, refusal.second)
                return@intercept finish()
            }
            if (room) return@intercept proceed()
            try {
                lock.withLock { proceed() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                call.send(statusOf(e), bodyOf(e))
            }
        }
        routing {
            // Sign-in
            post("/auth/device/code") {
                val code = UUID.randomUUID().toString()
                val user = code.replace("-", "").take(8).uppercase()
                deviceCodes[code] = clock.now() + 10.minutes to 0
                call.ok(DeviceCodeResponse(code, user, "$baseUrl/link", "$baseUrl/link?code=$user", 600, 5))
            }
            post("/auth/device/token") {
                val code = call.input<DeviceTokenRequest>().deviceCode
                val (expires, polls) = deviceCodes[code] ?: return@post call.send(400, oauth("invalid_grant"))
                when {
                    clock.now() >= expires -> call.send(400, oauth("expired_token")).also { deviceCodes -= code }
                    // Unlike an RFC 8628 device flow, where the token endpoint keeps answering
                    // authorization_pending until a user approves the code at the verification
                    // URI, this stub never waits for approval. It also does not enforce the
                    // advertised 5-second interval, so it never answers slow_down however fast the
                    // client polls.
                    polls == 0 -> call.send(400, oauth("authorization_pending")).also { deviceCodes[code] = expires to 1 }
                    else -> call.ok(DeviceTokenResponse(issue(), DeviceTokenResponse.TokenType.BEARER, 30 * 86_400))
                        .also { deviceCodes -= code }
                }
            }
            post("/auth/email-otp/send-verification-otp") {
                val email = call.input<SignInCodeRequest>().email.trim()
                api.sendSignInCode(email)
                codes[email.lowercase()] = (100_000..999_999).random().toString()
                call.ok(Success(true))
            }
            post("/auth/sign-in/email-otp") {
                val verify = call.input<SignInCodeVerify>()
                val email = verify.email.trim().lowercase()
                if (codes[email] != verify.otp) throw SignInException("INVALID_OTP", signInMessage(400, "INVALID_OTP"))
                codes -= email
                call.ok(CodeSignIn(issue(), user()))
            }
            post("/auth/sign-out") {
                api.signOut()
                tokens -= call.request.headers[HttpHeaders.Authorization]!!.removePrefix("Bearer ")
                call.ok(Success(true))
            }
            get("/auth/passkey/generate-authenticate-options") {
                call.ok(buildJsonObject {
                    put("challenge", call.challenge())
                    put("rpId", "127.0.0.1")
                    putJsonArray("allowCredentials") {}
                    put("userVerification", "preferred")
                })
            }
            post("/auth/passkey/verify-authentication") {
                call.passkey(call.fields(), "webauthn.get")
                val token = issue()
                val user = user()
                call.ok(PasskeySignIn(AuthSession(UUID.randomUUID().toString(), token, user.id, clock.now() + 30.days), user))
            }
            get("/auth/passkey/generate-register-options") {
                val me = api.me()
                call.ok(buildJsonObject {
                    put("challenge", call.challenge())
                    putJsonObject("rp") { put("id", "127.0.0.1"); put("name", "Dornetra") }
                    putJsonObject("user") { put("id", me.id); put("name", me.email); put("displayName", me.email) }
                    putJsonArray("pubKeyCredParams") { add(buildJsonObject { put("type", "public-key"); put("alg", -7) }) }
                    put("attestation", "none")
                })
            }
            post("/auth/passkey/verify-registration") {
                val body = call.fields()
                val id = call.passkey(body, "webauthn.create")
                call.ok(Passkey(UUID.randomUUID().toString(), api.me().id, id, Passkey.DeviceType.SINGLE_DEVICE, false,
                    body["name"]?.jsonPrimitive?.contentOrNull, clock.now()))
            }

            // Account
            get("/me") { call.ok(api.me().wire()) }
            patch("/me") {
                val details = call.input<AccountDetails>()
                call.ok(api.updateAccountDetails(details.country.orEmpty(), details.timeZone.orEmpty()).wire())
            }
            post("/me/delete") {
                api.deleteAccount()
                tokens.clear()
                call.respond(HttpStatusCode.NoContent)
            }
            post("/entitlement/token") {
                call.send(403, problem("forbidden", "This stand-in signs no entitlement tokens."))
            }
            post("/crash-reports") {
                val r = call.input<CrashReportInput>()
                api.sendCrashReport(CrashReport(r.exceptionType, r.causeTypes.orEmpty(), r.frames, r.thread, r.fatal,
                    r.osVersion, r.occurredAt, r.kind?.value, r.message, r.screen, r.device, r.logs, r.note))
                call.ok(CrashReportAccepted(UUID.randomUUID().toString(), "%08x".format((r.exceptionType + r.frames.firstOrNull()).hashCode())))
            }
            put("/push-token") {
                call.ok(PushRegistration(PushRegistration.Provider.FCM, api.registerPushToken(call.input<PushTokenInput>().token)))
            }

            // Profiles
            get("/profiles") {
                val list = api.profiles()
                call.ok(ProfileList(list.profiles.map { it.wire() }, list.activeId))
            }
            post("/profiles") {
                val b = call.fields()
                call.ok(api.createProfile(b.str("name")!!, b.str("handle")!!, b["colour"]!!.jsonPrimitive.intOrNull!!,
                    b.str("pin"), (b["playlistIds"] as? JsonArray)?.map { it.jsonPrimitive.content }).wire())
            }
            patch("/profiles/{id}") {
                val b = call.fields()
                val change = ProfileChange(
                    name = b.str("name"),
                    handle = b.str("handle"),
                    colour = b["colour"]?.jsonPrimitive?.intOrNull,
                    pin = when (val pin = b["pin"]) {
                        null -> PinChange.Keep
                        JsonNull -> PinChange.Remove
                        else -> PinChange.Set(pin.jsonPrimitive.content)
                    },
                    playlists = when (val ids = b["playlistIds"]) {
                        null -> null
                        JsonNull -> PlaylistAccess.All
                        else -> PlaylistAccess.Only(ids.jsonArray.map { it.jsonPrimitive.content })
                    },
                )
                call.ok(api.updateProfile(call.parameters["id"]!!, change).wire())
            }
            delete("/profiles/{id}") {
                api.deleteProfile(call.parameters["id"]!!)
                call.respond(HttpStatusCode.NoContent)
            }
            post("/profiles/{id}/select") {
                call.ok(api.selectProfile(call.parameters["id"]!!, call.fields().str("pin").orEmpty()).wire())
            }
            get("/handles/{handle}") {
                val reason = when (api.checkHandle(call.parameters["handle"]!!)) {
                    null -> null
                    HandleProblem.Taken -> CheckHandle200Response.Reason.TAKEN
                    HandleProblem.Reserved -> CheckHandle200Response.Reason.RESERVED
                    HandleProblem.NotAllowed -> CheckHandle200Response.Reason.NOT_ALLOWED
                }
                call.ok(CheckHandle200Response(reason == null, reason))
            }

            // Sync and follows
            post("/sync") {
                val result = api.pushPlaylists(call.input<SyncPush>().playlists.orEmpty().map { it.stored() })
                call.ok(SyncPushResult(result.stored.map { it.wire() }, emptyList(), null, result.rejected.map { (id, why) ->
                    SyncPushResultRejectedInner(SyncPushResultRejectedInner.Kind.PLAYLIST, id,
                        ApiError(ApiError.Error.PLAN_LIMIT, why, LimitName.PLAYLISTS))
                }))
            }
            get("/sync") {
                val page = api.pullChanges(call.request.queryParameters["since"])
                call.ok(SyncChanges(page.cursor, page.hasMore, page.playlists.map { it.wire() }, emptyList(),
                    page.settings?.wire(), library = page.library.map { it.wire() }))
            }
            put("/settings") {
                val s = call.input<Settings>()
                call.ok(api.putSettings(AppSettings(s.spoilerFree, s.audioLanguage, s.alerts.kickoff, s.alerts.live, s.updatedAt)).wire())
            }
            put("/library/{key}") {
                val key = call.parameters["key"]!!
                if (LibraryKey.entries.none { it.value == key }) return@put call.send(404, problem("not_found", "No such library document."))
                val doc = call.input<LibraryDocInput>()
                call.ok(api.putLibrary(AppLibraryDoc(key, doc.data, doc.updatedAt)).wire())
            }
            patch("/playlists/{id}") {
                val id = call.parameters["id"]!!
                val playlist = allPlaylists().firstOrNull { it.id == id }
                    ?: return@patch call.send(404, problem("not_found", "No such playlist."))
                call.input<PlaylistPatch>().maxConnections?.let { api.reportMaxConnections(id, it) }
                call.ok(playlist.wire())
            }
            get("/follows") { call.ok(ListFollows200Response(api.follows().map { it.wire() })) }
            post("/follows") {
                val id = call.input<FollowInput>().entityId
                val leagues = api.leagues()
                val kind = leagues.firstOrNull { it.id == id }?.kind
                    ?: leagues.flatMap { api.teams(it.id) }.firstOrNull { it.id == id }?.kind
                    ?: FollowKind.Player
                call.ok(api.follow(id, kind).wire())
            }
            delete("/follows/{id}") {
                api.unfollow(call.parameters["id"]!!)
                call.respond(HttpStatusCode.NoContent)
            }

            // Sports
            get("/schedule") {
                val q = call.request.queryParameters
                val events = api.schedule(q["from"]?.let { Instant.parse(it) } ?: Instant.DISTANT_PAST, q["to"]?.let { Instant.parse(it) } ?: Instant.DISTANT_FUTURE)
                call.ok(Schedule(events.map { it.wire() }, clock.now()))
            }
            get("/sports/events") {
                val q = call.request.queryParameters
                call.ok(Schedule(api.searchGames(q["q"], q["entity"]).map { it.wire() }, clock.now()))
            }
            get("/sports/search") {
                val q = call.request.queryParameters
                val kind = q["kind"]?.let { k -> FollowKind.entries.first { it.name.equals(k, ignoreCase = true) } }
                call.ok(SearchSports200Response(api.search(q["q"].orEmpty(), kind).map { it.wire() }))
            }
            get("/sports/leagues") { call.ok(SportsEntityList(api.leagues().map { it.wire() })) }
            get("/sports/leagues/{id}/teams") { call.ok(SportsEntityList(api.teams(call.parameters["id"]!!).map { it.wire() })) }
            get("/sports/teams/{id}/players") { call.ok(SportsEntityList(api.players(call.parameters["id"]!!).map { it.wire() })) }

            // Seats
            post("/watch/seats") {
                val r = call.input<SeatRequest>()
                val result = if (r.recording == true) {
                    api.takeRecordingSeat(r.playlistId, r.title.orEmpty(), r.eventId.orEmpty(), r.force == true)
                } else {
                    api.takeSeat(r.playlistId, r.title.orEmpty(), r.eventId.orEmpty(), r.providerActive, r.force == true, r.tile)
                }
                when (result) {
                    is SeatResult.Taken -> call.ok(result.seat.also { seats[it.id] = it to call.device() }.wire())
                    is SeatResult.Full -> call.ok(SeatsFull(SeatsFull.Error.SEATS_FULL, "Every seat is in use.", result.maxConnections,
                        result.seats.map { it.wire() }, result.freeElsewhere, result.canBump), HttpStatusCode.Conflict)
                    null -> call.send(404, problem("not_found", "Seats aren't available."))
                }
            }
            put("/watch/seats/{id}") {
                val id = call.parameters["id"]!!
                when (val renewed = bumped[id]?.let { RenewResult.Bumped(it) } ?: api.renewSeat(id)) {
                    RenewResult.Renewed -> seats[id]?.let { call.ok(it.first.wire()) }
                        ?: call.ok(SeatGone(SeatGone.Error.EXPIRED, "The seat has expired."), HttpStatusCode.Gone)
                    is RenewResult.Bumped -> call.ok(SeatGone(SeatGone.Error.BUMPED, "Someone else took the seat.", renewed.by), HttpStatusCode.Gone)
                    RenewResult.Expired -> call.ok(SeatGone(SeatGone.Error.EXPIRED, "The seat has expired."), HttpStatusCode.Gone)
                }
            }
            delete("/watch/seats/{id}") {
                val id = call.parameters["id"]!!
                api.releaseSeat(id)
                seats.remove(id)?.takeIf { it.second != call.device() }?.let { bumped[id] = api.me().activeProfile!!.name }
                call.respond(HttpStatusCode.NoContent)
            }

            // Chat
            get("/chat/profile") {
                val me = api.chatMe()
                call.ok(ChatMe(me.profile?.wire(), if (me.banned) ChatBan(me.hidden("bannedUntil") as Instant?) else null))
            }
            put("/chat/profile") {
                val input = call.input<ChatProfileInput>()
                call.ok(api.saveChatProfile(input.name, input.teamId.orEmpty(), input.acceptRules == true).wire())
            }
            get("/chat/blocks") { call.ok(ChatBlocks(api.chatBlocks().toList())) }
            put("/chat/blocks/{chatId}") {
                api.blockInChat(call.parameters["chatId"]!!)
                call.respond(HttpStatusCode.NoContent)
            }
            post("/chat/reports") {
                val r = call.input<ChatReportInput>()
                val hidden = api.reportChatMessage(r.eventId, r.messageId, ReportReason.entries.first { it.wire == r.reason.value })
                call.ok(ReportChatMessage202Response(hidden), HttpStatusCode.Accepted)
            }
            post("/admin/chat/actions") {
                val a = call.input<ChatAction>()
                val action = when (a.action) {
                    ChatAction.Action.REMOVE -> ModAction.Remove(a.eventId!!, a.messageId!!)
                    ChatAction.Action.MUTE -> ModAction.Mute(a.chatId!!, a.eventId!!, a.hours!!)
                    ChatAction.Action.BAN -> ModAction.Ban(a.chatId!!, a.eventId!!, a.hours)
                    else -> return@post call.send(400, problem("invalid_request", "Only remove, mute and ban are supported."))
                }
                api.moderateChat(action)
                call.ok(ChatActionResult(true, if (action is ModAction.Remove) 1 else 0))
            }
            webSocket("/chat/rooms/{eventId}") { chatRoom(call.parameters["eventId"]!!) }
        }
    }

    private suspend fun DefaultWebSocketServerSession.chatRoom(eventId: String) {
        val (profile, pro) = lock.withLock { api.chatMe().profile to (api.me().plan == AppPlan.Pro) }
        val room = rooms.computeIfAbsent(eventId) { ConcurrentHashMap.newKeySet() }
        room += this
        send(Frame.Text(buildJsonObject {
            put("type", "hello")
            putJsonObject("room") { put("eventId", eventId) }
            put("online", room.size)
            putJsonObject("you") {
                put("chatId", profile?.chatId ?: "guest")
                put("name", profile?.name ?: "Guest")
                profile?.colour?.let { put("colour", it) }
                put("pro", pro)
                put("canPost", profile != null)
            }
            put("reactions", JsonArray(DEFAULT_REACTIONS.map { JsonPrimitive(it) }))
        }.toString()))
        broadcast(room) { put("type", "online"); put("online", room.size) }
        try {
            for (frame in incoming) {
                val text = (frame as? Frame.Text)?.readText() ?: continue
                if (text == "ping") {
                    send(Frame.Text("pong"))
                    continue
                }
                val o = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: continue
                when (o.str("type")) {
                    "send" -> if (profile == null) {
                        send(Frame.Text(buildJsonObject {
                            put("type", "refused"); put("nonce", o.str("nonce")); put("code", "no_profile")
                            put("message", "Pick a chat name first.")
                        }.toString()))
                    } else {
                        val id = messageIds.incrementAndGet().toString()
                        send(Frame.Text(buildJsonObject { put("type", "ack"); put("nonce", o.str("nonce")); put("id", id) }.toString()))
                        broadcast(room) {
                            put("type", "message")
                            putJsonObject("message") {
                                put("id", id); put("chatId", profile.chatId); put("name", profile.name)
                                profile.colour?.let { put("colour", it) }
                                put("pro", pro); put("text", o.str("text").orEmpty()); put("at", clock.now().toEpochMilliseconds())
                            }
                        }
                    }
                    "react" -> o.str("emoji")?.takeIf { it in DEFAULT_REACTIONS }?.let { emoji ->
                        broadcast(room) { put("type", "reactions"); putJsonObject("counts") { put(emoji, 1) } }
                    }
                }
            }
        } finally {
            room -= this
            broadcast(room) { put("type", "online"); put("online", room.size) }
        }
    }

    private suspend fun broadcast(room: Set<DefaultWebSocketServerSession>, frame: JsonObjectBuilder.() -> Unit) {
        val text = buildJsonObject(frame).toString()
        room.forEach { runCatching { it.send(Frame.Text(text)) } }
    }

    private fun issue(): String = UUID.randomUUID().toString().also { tokens += it }

    private suspend fun user() = api.me().let { AuthUser(it.id, it.email, it.email.substringBefore('@'), true) }

    /** A fresh challenge, also set as the ceremony cookie (next to a cookie the client should not keep). */
    private fun ApplicationCall.challenge(): String = UUID.randomUUID().toString().also {
        challenges += it
        response.cookies.append("dornetra_passkey", it, path = "/")
        response.cookies.append("promo_seen", "1", path = "/")
    }

    /** Checks a WebAuthn credential against the challenge in this ceremony's cookie; returns its id. */
    private fun ApplicationCall.passkey(body: JsonObject, type: String): String {
        val credential = body["response"]!!.jsonObject
        val client = runCatching {
            val data = credential["response"]!!.jsonObject.str("clientDataJSON")!!
            json.parseToJsonElement(String(Base64.getUrlDecoder().decode(data))).jsonObject
        }.getOrNull()
        val challenge = client?.takeIf { it.str("type") == type }?.str("challenge")
        // Only three checks are made here: the challenge must match the cookie, it must have been
        // issued by this server, and the ceremony type must match. A WebAuthn relying party also
        // checks the origin, the rpIdHash and flags in the authenticator data, and the signature
        // against a stored public key; this stub checks none of those. So any credential whose
        // clientDataJSON carries a live challenge is accepted, and the credential id is returned
        // unchecked.
        if (challenge == null || challenge != request.cookies["dornetra_passkey"] || !challenges.remove(challenge)) {
            throw SignInException("PASSKEY_FAILED", signInMessage(400, "PASSKEY_FAILED"))
        }
        return credential.str("id").orEmpty()
    }

    private suspend fun allPlaylists(): List<StoredPlaylist> {
        val all = mutableListOf<StoredPlaylist>()
        var since: String? = null
        do {
            val page = api.pullChanges(since)
            all += page.playlists
            since = page.cursor
        } while (page.hasMore)
        return all
    }

    private fun statusOf(e: Exception) = when (e) {
        is ApiException -> e.status
        is PlanLimitException -> 403
        is TooManyRecordingsException -> 409
        is SerializationException, is IllegalArgumentException, is NullPointerException -> 400
        else -> 500
    }

    private fun bodyOf(e: Exception): JsonObject = when (e) {
        is SignInException -> buildJsonObject { put("code", e.hidden("code") as String?); put("message", e.message) }
        is ApiException -> problem((e.hidden("code") as String?) ?: "server_error", e.message.orEmpty())
        is PlanLimitException -> problem("plan_limit", e.message.orEmpty()) { put("limit", e.limit); put("max", e.max) }
        is TooManyRecordingsException -> problem("too_many_recordings", e.message.orEmpty()) { put("max", e.max) }
        is SerializationException, is IllegalArgumentException, is NullPointerException ->
            problem("invalid_request", e.message ?: "Malformed request.")
        else -> problem("server_error", e.message ?: e.toString())
    }

    private fun problem(code: String, message: String, more: JsonObjectBuilder.() -> Unit = {}) =
        buildJsonObject { put("error", code); put("message", message); more() }

    private fun oauth(code: String) = buildJsonObject { put("error", code) }

    private suspend inline fun <reified T> ApplicationCall.input(): T = json.decodeFromString(receiveText())

    private fun ApplicationCall.device() = request.headers["X-Dornetra-Device"]

    private suspend fun ApplicationCall.fields(): JsonObject = json.parseToJsonElement(receiveText().ifBlank { "{}" }).jsonObject

    private suspend inline fun <reified T> ApplicationCall.ok(value: T, status: HttpStatusCode = HttpStatusCode.OK) =
        respondText(json.encodeToString(value), ContentType.Application.Json, status)

    private suspend fun ApplicationCall.send(status: Int, body: JsonObject) =
        respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status))
}

private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

/** Reads a field the module keeps private (Limits.devices, ChatProfile.teamId, ApiException.code …). */
private fun Any.hidden(name: String): Any? =
    generateSequence<Class<*>>(javaClass) { it.superclass }
        .firstNotNullOf { c -> c.declaredFields.firstOrNull { it.name == name } }
        .apply { isAccessible = true }
        .get(this)

// The module's types → the wire models the generated clients decode.
private fun AppMe.wire() = Me(
    id, email, if (plan == AppPlan.Pro) Plan.PRO else Plan.FREE, proSource?.let { ProSource.valueOf(it.name.uppercase()) },
    trialEndsAt, hidden("proExpiresAt") as Instant?,
    Limits(limits.playlists, limits.follows, limits.hidden("devices") as Int, limits.profiles),
    country = country, timeZone = timeZone, activeProfile = activeProfile?.wire(),
)

private fun AppProfile.wire() = Profile(id, name, handle, colour, owner, hasPin, playlistIds, 0, 0, null, locked)

private fun AppSeat.wire() =
    Seat(id, playlistId, profileId, profileName, colour, deviceName, deviceName, title, 0, 0, overLimit, tile, recording)

private fun StoredPlaylist.wire() = Playlist(
    id, name, server, username, password, createdAt, updatedAt, deletedAt, locked,
    if (isM3u) Playlist.Kind.M3U else Playlist.Kind.XTREAM, epgUrl, userAgent, guideOffsetMinutes,
)

private fun SyncPushPlaylistsInner.stored() = StoredPlaylist(
    id, name, server, username, password, createdAt, updatedAt, deletedAt,
    kind = if (kind == SyncPushPlaylistsInner.Kind.M3U) PlaylistKind.M3u else PlaylistKind.Xtream,
    epgUrl = epgUrl, userAgent = userAgent, guideOffsetMinutes = guideOffsetMinutes ?: 0,
)

private fun AppSettings.wire() = Settings(spoilerFree, audioLanguage, SettingsAlerts(kickoffAlerts, liveAlerts), updatedAt)

private fun AppLibraryDoc.wire() = LibraryDoc(LibraryKey.entries.first { it.value == key }, data, updatedAt)

private fun AppSport.wire() = Sport.entries.first { it.value.replace("_", "") == name.lowercase() }

private fun FollowKind.wire() = EntityKind.valueOf(name.uppercase())

private fun TeamColours.wire() = Colours(primary, secondary)

private fun AppSearchResult.wire() = SportsEntity(id, kind.wire(), name, detail, sport.wire(), emptyList(), colours?.wire())

private fun AppFollow.wire() =
    Follow(id, id, SportsEntity(id, kind.wire(), name, "", Sport.OTHER, aliases, colours?.wire()), 0, 0, null, locked)

private fun AppSportsEvent.wire() = SportsEvent(
    id, League(league.id, league.name, league.sport.wire(), league.aliases), name,
    participants.map { Team(it.id, it.name, it.aliases, it.colours?.wire()) },
    start, end, EventStatus.valueOf(status.name.uppercase()), score?.let { SportsEventScore(it.home, it.away) }, followed.toList(),
)

private fun AppChatProfile.wire() = ChatProfile(chatId, name, hidden("teamId") as String?, colour, 0)
