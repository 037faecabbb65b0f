/*
 * Wraps five authenticated chat endpoints as suspend calls on the ApiClient base class. Each
 * method builds a RequestConfig from an HTTP method, a path, empty query and header maps and an
 * authentication flag. It passes that config, a body and the accepted auth scheme names to request
 * or jsonRequest, then turns the result into a typed HttpResponse with wrap. The methods share
 * only the base URL and HttpClient given to the constructor, and no call order is required between
 * them.
 */
package app.dornetra.shared.api.generated.apis

import app.dornetra.shared.api.generated.infrastructure.ApiClient
import app.dornetra.shared.api.generated.infrastructure.HttpResponse
import app.dornetra.shared.api.generated.infrastructure.RequestConfig
import app.dornetra.shared.api.generated.infrastructure.RequestMethod
import app.dornetra.shared.api.generated.infrastructure.wrap
import app.dornetra.shared.api.generated.models.ChatBlocks
import app.dornetra.shared.api.generated.models.ChatMe
import app.dornetra.shared.api.generated.models.ChatProfile
import app.dornetra.shared.api.generated.models.ChatProfileInput
import app.dornetra.shared.api.generated.models.ChatReportInput
import app.dornetra.shared.api.generated.models.ReportChatMessage202Response

import io.ktor.client.HttpClient

/**
 * The class and every endpoint method are open, so a subclass can override single calls while
 * inheriting the request plumbing from ApiClient.
 */
open class ChatApi(
    baseUrl: String,
    httpClient: HttpClient,
) : ApiClient(baseUrl, httpClient) {

    /**
     * block user.
     * 
     * @return HttpResponse<Unit>
     */
    @Suppress("UNUSED_PARAMETER")
    open suspend fun blockChatUser(chatId: kotlin.String) : HttpResponse<Unit> {
        // These are the auth scheme names this endpoint accepts; they go to request beside the
        // config, which also sets requiresAuthentication to true.
        val localVariableAuthNames = listOf("cookie", "bearer")

        // Ktor's EmptyContent sends no payload, so this PUT blocks the user through the path
        // alone.
        val localVariableBody: Any? = io.ktor.client.utils.EmptyContent
        val localVariableQuery: MutableMap<kotlin.String, kotlin.Any> = mutableMapOf()
        val localVariableHeaders: MutableMap<kotlin.String, String> = mutableMapOf()
        val localVariableConfig = RequestConfig<kotlin.Any?>(
            method = RequestMethod.PUT,
            path = "/chat/blocks/{chatId}".replace("{"+"chatId"+"}", chatId.toString()),
            headers = localVariableHeaders,
            query = localVariableQuery,
            requiresAuthentication = true,
        )

        // The plain request variant is used because there is no model body to serialize, and the
        // Unit result type means only the status and headers of the wrapped response carry
        // information.
        return request<Any?>(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        ).wrap()
    }

    /**
     * Get chat profile.
     * 
     * @return HttpResponse<ChatMe>
     */
    @Suppress("UNUSED_PARAMETER")
    open suspend fun getChatProfile() : HttpResponse<ChatMe> {
        val localVariableAuthNames = listOf("cookie", "bearer")

        val localVariableBody: Any? = io.ktor.client.utils.EmptyContent
        val localVariableQuery: MutableMap<kotlin.String, kotlin.Any> = mutableMapOf()
        val localVariableHeaders: MutableMap<kotlin.String, String> = mutableMapOf()
        // This GET returns a ChatMe, while the PUT to the same path returns a ChatProfile, so the
        // two calls do not share a response model.
        val localVariableConfig = RequestConfig<kotlin.Any?>(
            method = RequestMethod.GET,
            path = "/chat/profile",
            headers = localVariableHeaders,
            query = localVariableQuery,
            requiresAuthentication = true,
        )

        return request<Any?>(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        ).wrap()
    }

    /**
     * list blocked users.
     * 
     * @return HttpResponse<ChatBlocks>
     */
    @Suppress("UNUSED_PARAMETER")
    open suspend fun listChatBlocks() : HttpResponse<ChatBlocks> {
        val localVariableAuthNames = listOf("cookie", "bearer")

        // Every method builds its own maps, so headers or query values added for one call never
        // carry over to the next.
        val localVariableBody: Any? = io.ktor.client.utils.EmptyContent
        val localVariableQuery: MutableMap<kotlin.String, kotlin.Any> = mutableMapOf()
        val localVariableHeaders: MutableMap<kotlin.String, String> = mutableMapOf()
        val localVariableConfig = RequestConfig<kotlin.Any?>(
            method = RequestMethod.GET,
            path = "/chat/blocks",
            headers = localVariableHeaders,
            query = localVariableQuery,
            requiresAuthentication = true,
        )

        return request<Any?>(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        ).wrap()
    }

    /**
     * Save chat profile.
     * 
     * @return HttpResponse<ChatProfile>
     */
    @Suppress("UNUSED_PARAMETER")
    open suspend fun putChatProfile(chatProfileInput: ChatProfileInput) : HttpResponse<ChatProfile> {
        val localVariableAuthNames = listOf("cookie", "bearer")

        // The input model itself is the body, so it has to be serializable by whatever jsonRequest
        // uses to encode JSON.
        val localVariableBody: Any? = chatProfileInput
        val localVariableQuery: MutableMap<kotlin.String, kotlin.Any> = mutableMapOf()
        val localVariableHeaders: MutableMap<kotlin.String, String> = mutableMapOf()
        val localVariableConfig = RequestConfig<kotlin.Any?>(
            method = RequestMethod.PUT,
            path = "/chat/profile",
            headers = localVariableHeaders,
            query = localVariableQuery,
            requiresAuthentication = true,
        )

        // jsonRequest is used instead of request because this call sends a model object that must
        // be encoded as JSON.
        return jsonRequest<Any?>(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        ).wrap()
    }

    /**
     * report message.
     * 
     * @return HttpResponse<ReportChatMessage202Response>
     */
    @Suppress("UNUSED_PARAMETER")
    open suspend fun reportChatMessage(chatReportInput: ChatReportInput) : HttpResponse<ReportChatMessage202Response> {
        val localVariableAuthNames = listOf("cookie", "bearer")

        // The whole report input goes in the body; unlike blocking, nothing is placed in the path.
        val localVariableBody: Any? = chatReportInput
        val localVariableQuery: MutableMap<kotlin.String, kotlin.Any> = mutableMapOf()
        val localVariableHeaders: MutableMap<kotlin.String, String> = mutableMapOf()
        val localVariableConfig = RequestConfig<kotlin.Any?>(
            method = RequestMethod.POST,
            path = "/chat/reports",
            headers = localVariableHeaders,
            query = localVariableQuery,
            requiresAuthentication = true,
        )

        // The response type is named after status 202, and wrap yields it as an HttpResponse just
        // like the other calls.
        return jsonRequest<Any?>(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        ).wrap()
    }

}
