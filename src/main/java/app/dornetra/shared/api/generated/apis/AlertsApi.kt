/*
 * Registers a push token with an authenticated PUT to /push-token, sending PushTokenInput as the
 * body and returning the reply as an HttpResponse typed to PushRegistration. Three optional
 * arguments become the X-Dornetra-App, X-Dornetra-Device and X-Dornetra-Device-Name headers.
 * After that, the call follows the same path as the admin call: a RequestConfig is built, then
 * jsonRequest runs, then the result is wrapped with a TypeInfo.
 */
package app.dornetra.shared.api.generated.apis

import app.dornetra.shared.api.generated.infrastructure.ApiClient
import app.dornetra.shared.api.generated.infrastructure.HttpResponse
import app.dornetra.shared.api.generated.infrastructure.RequestConfig
import app.dornetra.shared.api.generated.infrastructure.RequestMethod
import app.dornetra.shared.api.generated.infrastructure.TypedBodyProvider
import app.dornetra.shared.api.generated.models.PushRegistration
import app.dornetra.shared.api.generated.models.PushTokenInput

import io.ktor.client.HttpClient
import io.ktor.util.reflect.TypeInfo

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class AlertsApi(baseUrl: String, httpClient: HttpClient): ApiClient(baseUrl, httpClient) {
    @Suppress("UNCHECKED_CAST")
    suspend fun registerPushToken(pushTokenInput: PushTokenInput, xDornetraApp: kotlin.String? = null, xDornetraDevice: kotlin.String? = null, xDornetraDeviceName: kotlin.String? = null): HttpResponse<PushRegistration> {
        @Suppress("UNCHECKED_CAST")
        val localVariableAuthNames = listOf<String>("cookie", "bearer")

        @Suppress("UNCHECKED_CAST")
        val localVariableBody = pushTokenInput

        @Suppress("UNCHECKED_CAST")
        val localVariableQuery = mutableMapOf<String, String>()

        @Suppress("UNCHECKED_CAST")
        val localVariableHeaders = mutableMapOf<String, String>()
        // Each header is added only when its argument is non-null, so with every default the
        // header map stays empty. An empty string still adds the header, with an empty value.
        xDornetraApp?.apply { localVariableHeaders["X-Dornetra-App"] = this.toString() }
        xDornetraDevice?.apply { localVariableHeaders["X-Dornetra-Device"] = this.toString() }
        xDornetraDeviceName?.apply { localVariableHeaders["X-Dornetra-Device-Name"] = this.toString() }
        @Suppress("DEPRECATION")
        val localVariableConfig = RequestConfig<kotlin.Any?>(
            RequestMethod.PUT,
            "/push-token",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )
        @Suppress("UNCHECKED_CAST") val response = jsonRequest(localVariableConfig, body = localVariableBody, authNames = localVariableAuthNames)
        // The Kotlin type is optional; fall back to the class alone when it can't be resolved
        val type: KType? = try {
            typeOf<PushRegistration>()
        } catch (e: Throwable) {
            null
        }
        return HttpResponse(response, TypedBodyProvider(TypeInfo(PushRegistration::class, type)))
    }

}
