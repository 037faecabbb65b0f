/*
 * Builds the Ktor client for Dornetra calls and turns failed responses into typed exceptions.
 * With expectSuccess off, responses go through authOrThrow or orThrow, which read the body text
 * and pass it to errorFrom. errorFrom decodes it with the shared lenient Json, calls
 * onUnauthorized or onOutdated as side effects, and returns the exception that the caller throws.
 */
package app.dornetra.shared.api

import app.dornetra.shared.api.generated.infrastructure.HttpResponse
import app.dornetra.shared.api.generated.models.AuthError
import app.dornetra.shared.api.generated.models.Error
import io.ktor.client.HttpClient
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.cookies.HttpCookies
import io.ktor.client.statement.bodyAsText
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

// This file shows one part of the HttpDornetraApi class: the helpers that turn failed
// responses into exceptions, the sign-in check, and the HTTP client setup.
class HttpDornetraApi(
    private val onUnauthorized: () -> Unit = {},
    private val onOutdated: (minVersion: String?) -> Unit = {},
) : DornetraApi {

    private val client: HttpClient = HttpClient {
        // Failed responses are turned into exceptions by orThrow / authOrThrow.
        expectSuccess = false
        install(ContentNegotiation) { json(json) }
        install(HttpCookies) { storage = PasskeyCookies() }
        // Adds the app's own headers to every request.
        install(createClientPlugin("DornetraHeaders") {
            onRequest { request, _ ->
                request.headers.append("Dornetra-App-Name", "android")
                // The value comes from the platform's actual of buildVersionCode.
                request.headers.append("Dornetra-App-Version", buildVersionCode())
            }
        })
    }

    // A non-success answer that is not a 401, a 426 or a 5xx is a rejected sign-in;
    // everything else goes through orThrow.
    private suspend fun <T> HttpResponse<T>.authOrThrow(): T =
        if (!success && status != 401 &&
            status != 426 &&
            status < 500
        ) {
            // The body can fail to parse (HTML, a proxy error page); then no code is known.
            val error = try {
                json.decodeFromString<AuthError>(response.bodyAsText())
            } catch (e: Exception) {
                null
            }
            // Both the status and the possibly null code go to signInMessage, so a message is
            // produced even when the body did not parse.
            throw SignInException(error?.code, signInMessage(status, error?.code))
        } else {
            orThrow()
        }

    private suspend fun <T> HttpResponse<T>.orThrow(): T {
        // Only the success path decodes the typed body.
        if (success) return body()
        val status = status
        val raw = response
        val text = raw.bodyAsText()
        throw errorFrom(status, text)
    }

    private fun errorFrom(status: Int, text: String): Exception {
        val err = try {
            json.decodeFromString<Error>(text)
        } catch (e: Exception) {
            null
        }
        // This is used whenever the body is not valid Error JSON or has no message.
        val message = err?.message ?: "Dornetra isn't responding right now"
        return when {
            status == 401 -> {
                onUnauthorized()
                UnauthorizedException(message)
            }
            err?.error == Error.Error_2.WRONG_PIN -> WrongPinException(message)
            err?.error == Error.Error_2.HANDLE_TAKEN -> HandleTakenException(message)
            err?.error == Error.Error_2.OWNER_ONLY -> OwnerOnlyException(message)
            // If the body gives no limit, the label "plan" is used.
            err?.error == Error.Error_2.PLAN_LIMIT -> PlanLimitException(err.limit?.value ?: "plan", message, err.max)
            // A 500 with an unreadable body ends here as ApiException(500, null, fallback
            // message).
            status != 426 && err?.error != Error.Error_2.APP_OUTDATED -> ApiException(status, err?.error?.value, message)
            // A 426 or APP_OUTDATED: the app needs updating.
            else -> {
                onOutdated(err?.minVersion)
                AppOutdatedException(err?.minVersion, message)
            }
        }
    }

    private companion object {
        private val json = Json {
            ignoreUnknownKeys = true
            // With explicitNulls off, nullable fields missing from the JSON decode as null.
            explicitNulls = false
        }
    }
}

// The value of the Dornetra-App-Version header: this build's version code.
internal expect fun buildVersionCode(): String
