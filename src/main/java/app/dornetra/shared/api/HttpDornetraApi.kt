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
import app.dornetra.shared.api.generated.models.ChatProfileInput
import app.dornetra.shared.api.generated.models.ChatReportInput
import app.dornetra.shared.chat.ChatMe
import app.dornetra.shared.chat.ChatProfile
import app.dornetra.shared.chat.ChatTransport
import app.dornetra.shared.chat.KtorChatTransport
import app.dornetra.shared.chat.ReportReason
import io.ktor.client.HttpClient
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders
import io.ktor.http.encodeURLParameter
import kotlin.time.Clock
import kotlinx.serialization.json.Json

public class HttpDornetraApi(
    baseUrl: String,
    http: HttpClient,
    private val identity: ClientIdentity,
    private val token: () -> String?,
    private val onUnauthorized: () -> Unit = {},
    private val clock: Clock = Clock.System,
    private val onOutdated: (minimum: String) -> Unit = {},
) : DornetraApi {

    // config builds a separate client on the same engine, so the caller's http client does not get
    // these default headers.
    private val client = http.config {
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

    private companion object {
        /**
         * Enum names are matched regardless of case, and null properties are left out when
         * encoding.
         */
        val json = Json {
            decodeEnumsCaseInsensitive = true
            explicitNulls = false
        }
    }
}
