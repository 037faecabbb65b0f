/*
 * Sends one authenticated POST that carries a ChatAction to /admin/chat/actions, and wraps the raw
 * reply as an HttpResponse typed to ChatActionResult. The request is built in a fixed order: the
 * auth scheme names, then the body, then an empty query map and an empty header map, then a
 * RequestConfig. All of them then go to the inherited jsonRequest.
 */
package app.dornetra.shared.api.generated.apis

import app.dornetra.shared.api.generated.infrastructure.ApiClient
import app.dornetra.shared.api.generated.infrastructure.HttpResponse
import app.dornetra.shared.api.generated.infrastructure.RequestConfig
import app.dornetra.shared.api.generated.infrastructure.RequestMethod
import app.dornetra.shared.api.generated.infrastructure.TypedBodyProvider
import app.dornetra.shared.api.generated.models.ChatAction
import app.dornetra.shared.api.generated.models.ChatActionResult

import io.ktor.client.HttpClient
import io.ktor.util.reflect.TypeInfo

import kotlin.reflect.KType
import kotlin.reflect.typeOf

class AdminApi(baseUrl: String, httpClient: HttpClient): ApiClient(baseUrl, httpClient) {
    @Suppress("UNCHECKED_CAST")
    suspend fun moderateChat(chatAction: ChatAction): HttpResponse<ChatActionResult> {
        @Suppress("UNCHECKED_CAST")
        val localVariableAuthNames = listOf<String>("cookie", "admin", "bearer")

        @Suppress("UNCHECKED_CAST")
        val localVariableBody = chatAction

        @Suppress("UNCHECKED_CAST")
        val localVariableQuery = mutableMapOf<String, String>()

        @Suppress("UNCHECKED_CAST")
        val localVariableHeaders = mutableMapOf<String, String>()
        @Suppress("DEPRECATION")
        val localVariableConfig = RequestConfig<kotlin.Any?>(
            RequestMethod.POST,
            "/admin/chat/actions",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )
        @Suppress("UNCHECKED_CAST") val response = jsonRequest(localVariableConfig, body = localVariableBody, authNames = localVariableAuthNames)
        // The Kotlin type is optional; fall back to the class alone when it can't be resolved
        val type: KType? = try {
            typeOf<ChatActionResult>()
        } catch (e: Throwable) {
            null
        }
        // The response is not read here; TypedBodyProvider only receives the TypeInfo that
        // describes ChatActionResult for typing the body.
        return HttpResponse(response, TypedBodyProvider(TypeInfo(ChatActionResult::class, type)))
    }

}
