/*
 * Wraps three account endpoints of an HTTP API as suspending calls on a Ktor HttpClient, with the
 * request plumbing inherited from ApiClient. Each method follows the same path: it collects the
 * optional X-Dornetra headers, builds a RequestConfig with the HTTP method, the path and
 * requiresAuthentication = true, and sends it with the "cookie" and "bearer" auth names. The two
 * POST calls go through jsonRequest with a model body, and GET /me goes through request with an
 * empty body. The raw Ktor response is then wrapped with a TypedBodyProvider, so the caller reads
 * the body as the declared type only when it asks for it.
 */
package app.dornetra.shared.api.generated.apis

import app.dornetra.shared.api.generated.infrastructure.ApiClient
import app.dornetra.shared.api.generated.infrastructure.BodyProvider
import app.dornetra.shared.api.generated.infrastructure.HttpResponse
import app.dornetra.shared.api.generated.infrastructure.RequestConfig
import app.dornetra.shared.api.generated.infrastructure.RequestMethod
import app.dornetra.shared.api.generated.infrastructure.TypedBodyProvider
import app.dornetra.shared.api.generated.models.DeleteAccountRequest
import app.dornetra.shared.api.generated.models.EntitlementToken
import app.dornetra.shared.api.generated.models.EntitlementTokenRequest
import app.dornetra.shared.api.generated.models.Me
import io.ktor.client.HttpClient
import io.ktor.client.utils.EmptyContent
import io.ktor.util.reflect.TypeInfo
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Holds no state of its own: baseUrl and httpClient go straight to ApiClient, and all three
 * methods share them for every call.
 */
class AccountApi(
    baseUrl: String,
    httpClient: HttpClient,
) : ApiClient(baseUrl, httpClient) {

    /**
     * Deletes the current account (POST /me/delete); the response carries no typed body.
     * @param deleteAccountRequest
     * @param xDornetraApp  (optional)
     * @param xDornetraDevice  (optional)
     * @param xDornetraDeviceName  (optional)
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun deleteAccount(deleteAccountRequest: DeleteAccountRequest, xDornetraApp: kotlin.String? = null, xDornetraDevice: kotlin.String? = null, xDornetraDeviceName: kotlin.String? = null) : app.dornetra.shared.api.generated.infrastructure.HttpResponse<Unit> {
        // Auth scheme names handed to ApiClient together with requiresAuthentication = true in the
        // config below. All three methods pass the same pair, matching the cookie-or-bearer
        // identity described on getMe.
        val localVariableAuthNames = listOf<String>("cookie", "bearer")

        // The request model itself is the payload, and jsonRequest serializes it, which is why
        // this call does not use request.
        val localVariableBody: kotlin.Any? = deleteAccountRequest
        // No endpoint here takes query parameters, so this map stays empty, but RequestConfig
        // still receives it.
        val localVariableQuery: MutableMap<kotlin.String, kotlin.Any?> = mutableMapOf()
        val localVariableHeaders: MutableMap<String, String> = mutableMapOf()
                // A header is added only when its argument is non-null, so an omitted value leaves
                // the header out rather than sending it empty. For example, with xDornetraApp =
                // "ios" and the others null, the map holds the single entry X-Dornetra-App: ios.
                xDornetraApp?.apply { localVariableHeaders["X-Dornetra-App"] = this.toString() }
                xDornetraDevice?.apply { localVariableHeaders["X-Dornetra-Device"] = this.toString() }
                xDornetraDeviceName?.apply { localVariableHeaders["X-Dornetra-Device-Name"] = this.toString() }
        val localVariableConfig = RequestConfig<kotlin.Any?>(
            RequestMethod.POST,
            "/me/delete",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true
        )

        val response: io.ktor.client.statement.HttpResponse = jsonRequest(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        )
        // The KType is optional; fall back to the class alone where it cannot be resolved
        val type: KType? = try {
            typeOf<Unit>()
        } catch (e: Throwable) {
            null
        }
        // TypeInfo pairs the KClass with the KType when it is available, so the provider can
        // decode the body later. Reading is deferred to the returned HttpResponse, and for Unit
        // there is no typed body to read.
        val provider: BodyProvider<Unit> = TypedBodyProvider(TypeInfo(Unit::class, type))
        return HttpResponse(response, provider)
    }

    /**
     * Requests an entitlement token (POST /entitlement/token).
     * @param xDornetraApp  (optional)
     * @param xDornetraDevice  (optional)
     * @param xDornetraDeviceName  (optional)
     * @param entitlementTokenRequest  (optional)
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun getEntitlementToken(xDornetraApp: kotlin.String? = null, xDornetraDevice: kotlin.String? = null, xDornetraDeviceName: kotlin.String? = null, entitlementTokenRequest: EntitlementTokenRequest? = null) : app.dornetra.shared.api.generated.infrastructure.HttpResponse<EntitlementToken> {
        val localVariableAuthNames = listOf<String>("cookie", "bearer")

        // The body is optional here and is passed on unchanged, including when it is null, because
        // the caller may omit entitlementTokenRequest.
        val localVariableBody: kotlin.Any? = entitlementTokenRequest
        val localVariableQuery: MutableMap<kotlin.String, kotlin.Any?> = mutableMapOf()
        val localVariableHeaders: MutableMap<String, String> = mutableMapOf()
                xDornetraApp?.apply { localVariableHeaders["X-Dornetra-App"] = this.toString() }
                xDornetraDevice?.apply { localVariableHeaders["X-Dornetra-Device"] = this.toString() }
                xDornetraDeviceName?.apply { localVariableHeaders["X-Dornetra-Device-Name"] = this.toString() }
        val localVariableConfig = RequestConfig<kotlin.Any?>(
            RequestMethod.POST,
            "/entitlement/token",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true
        )

        val response: io.ktor.client.statement.HttpResponse = jsonRequest(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        )
        // The KType is optional; fall back to the class alone where it cannot be resolved
        val type: KType? = try {
            typeOf<EntitlementToken>()
        } catch (e: Throwable) {
            null
        }
        // Same deferred decoding as in deleteAccount, but this time the provider targets
        // EntitlementToken.
        val provider: BodyProvider<EntitlementToken> = TypedBodyProvider(TypeInfo(EntitlementToken::class, type))
        return HttpResponse(response, provider)
    }

    /**
     * Current identity (cookie or bearer)
     * @param xDornetraApp  (optional)
     * @param xDornetraDevice  (optional)
     * @param xDornetraDeviceName  (optional)
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun getMe(xDornetraApp: kotlin.String? = null, xDornetraDevice: kotlin.String? = null, xDornetraDeviceName: kotlin.String? = null) : app.dornetra.shared.api.generated.infrastructure.HttpResponse<Me> {
        val localVariableAuthNames = listOf<String>("cookie", "bearer")

        // EmptyContent is Ktor's body object with no payload. The GET therefore sends nothing, and
        // it is sent through request below rather than jsonRequest.
        val localVariableBody: kotlin.Any? = EmptyContent
        val localVariableQuery: MutableMap<kotlin.String, kotlin.Any?> = mutableMapOf()
        val localVariableHeaders: MutableMap<String, String> = mutableMapOf()
                xDornetraApp?.apply { localVariableHeaders["X-Dornetra-App"] = this.toString() }
                xDornetraDevice?.apply { localVariableHeaders["X-Dornetra-Device"] = this.toString() }
                xDornetraDeviceName?.apply { localVariableHeaders["X-Dornetra-Device-Name"] = this.toString() }
        val localVariableConfig = RequestConfig<kotlin.Any?>(
            RequestMethod.GET,
            "/me",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true
        )

        val response: io.ktor.client.statement.HttpResponse = request(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        )
        // The KType is optional; fall back to the class alone where it cannot be resolved
        val type: KType? = try {
            typeOf<Me>()
        } catch (e: Throwable) {
            null
        }
        // The Me body is decoded only when the caller reads it through the returned HttpResponse.
        // Nothing is parsed before the method returns.
        val provider: BodyProvider<Me> = TypedBodyProvider(TypeInfo(Me::class, type))
        return HttpResponse(response, provider)
    }
}
