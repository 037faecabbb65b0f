/*
 * Stamps each outgoing request with identity headers taken from the API instance, plus a bearer
 * token when token() returns one.
 */
package app.dornetra.shared.api

import io.ktor.client.plugins.api.OnRequestContext
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.http.HttpHeaders
import io.ktor.http.encodeURLParameter

internal class HttpDornetraApiClientInterceptor(private val api: HttpDornetraApi) {
  suspend operator fun invoke(context: OnRequestContext, request: HttpRequestBuilder, body: Any?) {
    request.headers["X-Dornetra-App"] = "${api.identity.platform.header}/${api.identity.appVersion}"
    request.headers["X-Dornetra-Device"] = api.identity.deviceId
    // Percent-encoded so spaces or non-ASCII characters fit in a header value.
    request.headers["X-Dornetra-Device-Name"] = api.identity.deviceName.encodeURLParameter()
    api.token()?.let { request.headers[HttpHeaders.Authorization] = "Bearer $it" }
    // Passkey endpoints get a fixed Origin header.
    if (request.url.pathSegments.joinToString("/").contains("auth/passkey/")) {
      request.headers[HttpHeaders.Origin] = "https://app.example"
    }
  }
}
