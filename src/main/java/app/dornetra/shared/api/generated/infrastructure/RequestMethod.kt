/*
 * The HTTP verbs the generated APIs use, each mapped onto Ktor's HttpMethod when ApiClient sends
 * the request.
 */
package app.dornetra.shared.api.generated.infrastructure

import io.ktor.http.HttpMethod

enum class RequestMethod(val httpMethod: HttpMethod) {
    GET(HttpMethod.Get),
    POST(HttpMethod.Post),
    PUT(HttpMethod.Put),
    PATCH(HttpMethod.Patch),
    DELETE(HttpMethod.Delete),
}
