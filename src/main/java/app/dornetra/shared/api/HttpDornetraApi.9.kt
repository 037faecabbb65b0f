/*
 * Implements DornetraApi on top of the generated AuthApi and SyncApi clients, translating the
 * app's own models into generated request models and back. Sync uploads and the start of device
 * sign-in pass their responses through orThrow before mapping them. startDeviceSignIn returns a
 * device code with an absolute expiry from the injected clock, and callers then pass that code to
 * pollDeviceSignIn until it yields a final result. The companion's lenient Json is used only to
 * read sign-in error bodies.
 */
package app.dornetra.shared.api

import app.dornetra.shared.api.generated.apis.AuthApi
import app.dornetra.shared.api.generated.apis.SyncApi
import app.dornetra.shared.api.generated.models.DeviceCodeRequest
import app.dornetra.shared.api.generated.models.DeviceTokenRequest
import app.dornetra.shared.api.generated.models.LibraryDocInput
import app.dornetra.shared.api.generated.models.LibraryKey
import app.dornetra.shared.api.generated.models.OAuthError
import app.dornetra.shared.api.generated.models.Settings
import app.dornetra.shared.api.generated.models.SettingsAlerts
import app.dornetra.shared.settings.AppSettings
import app.dornetra.shared.sync.LibraryDoc
import io.ktor.client.HttpClient
import io.ktor.client.statement.bodyAsText
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.serialization.json.Json

/**
 * identity supplies the platform client id sent with both sign-in requests; the HttpClient is kept
 * as a constructor property.
 */
class HttpDornetraApi(
    val identity: ClientIdentity,
    private val clock: Clock,
    private val client: HttpClient,
    private val auth: AuthApi,
    private val sync: SyncApi,
) : DornetraApi {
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
            userCode = formatUserCode(response.userCode),
            verificationUri = response.verificationUri.removePrefix("https://"),
            expiresAt = clock.now() + response.expiresIn.toDuration(DurationUnit.SECONDS),
            pollIntervalSec = response.interval,
            verificationUriComplete = response.verificationUriComplete,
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
            val body = response.body()
            return DeviceTokenResult.Approved(body.accessToken)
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
            OAuthError.Error.PENDING -> DeviceTokenResult.Pending
            OAuthError.Error.SLOW_DOWN -> DeviceTokenResult.SlowDown
            OAuthError.Error.EXPIRED -> DeviceTokenResult.Expired
            OAuthError.Error.DENIED -> DeviceTokenResult.Denied
            else -> throw ApiException(response.status, oauthError?.value, "Sign-in failed")
        }
    }

    override suspend fun signOut() {
        orThrow(auth.signOut())
    }

    private companion object {
        /**
         * ignoreUnknownKeys lets error bodies with extra fields still decode instead of landing in
         * the catch.
         */
        private val json = Json { ignoreUnknownKeys = true }
    }
}
