/*
 * Base class of the generated APIs: it joins the base URL with each call's path, adds the query
 * and headers from the RequestConfig, and sends the body. Model bodies go through jsonRequest and
 * are encoded as JSON by content negotiation; replies are decoded the same way by the
 * HttpResponse that each API builds. Credentials are not held here: the cookie session and the
 * bearer token ride on the HttpClient (its cookie storage and default headers), so the auth names
 * of a call only say which of those the server accepts.
 */
package app.dornetra.shared.api.generated.infrastructure

import io.ktor.client.HttpClient
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.pluginOrNull
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.utils.EmptyContent
import io.ktor.http.ContentType
import io.ktor.http.URLBuilder
import io.ktor.http.contentType
import io.ktor.http.encodedPath
import io.ktor.http.encodeURLPathPart
import io.ktor.http.takeFrom
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

open class ApiClient(
    private val baseUrl: String,
    httpClient: HttpClient,
) {
    // A client without JSON content negotiation could neither send models nor decode replies, so
    // it gets a derived client on the same engine with the plugin installed.
    protected val client: HttpClient =
        if (httpClient.pluginOrNull(ContentNegotiation) != null) {
            httpClient
        } else {
            httpClient.config { install(ContentNegotiation) { json(JSON_DEFAULT) } }
        }

    /** Sends a call whose body, if any, is already HTTP content (EmptyContent for none). */
    protected suspend fun <T> request(
        requestConfig: RequestConfig<T>,
        body: Any?,
        authNames: List<String>,
    ): io.ktor.client.statement.HttpResponse = send(requestConfig, body, json = false)

    /** Sends a call whose body is a model, encoded as JSON; a null body sends no body at all. */
    protected suspend fun <T> jsonRequest(
        requestConfig: RequestConfig<T>,
        body: Any?,
        authNames: List<String>,
    ): io.ktor.client.statement.HttpResponse = send(requestConfig, body, json = true)

    private suspend fun send(
        requestConfig: RequestConfig<*>,
        body: Any?,
        json: Boolean,
    ): io.ktor.client.statement.HttpResponse =
        client.request {
            url {
                takeFrom(URLBuilder(baseUrl))
                // Each path segment is percent-encoded on its own, so the slashes stay separators.
                encodedPath = encodedPath.trimEnd('/') + "/" +
                    requestConfig.path.trimStart('/').split('/').joinToString("/") { it.encodeURLPathPart() }
            }
            requestConfig.query.forEach { (key, value) ->
                when (value) {
                    null -> Unit
                    is Iterable<*> -> value.forEach { item -> item?.let { parameter(key, it.toString()) } }
                    else -> parameter(key, value.toString())
                }
            }
            method = requestConfig.method.httpMethod
            requestConfig.headers.forEach { (name, value) -> header(name, value) }
            when {
                body == null || body is EmptyContent -> Unit
                json -> {
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
                else -> setBody(body)
            }
        }

    companion object {
        /** The Json used when the given client brings no content negotiation of its own. */
        val JSON_DEFAULT = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
        }
    }
}
