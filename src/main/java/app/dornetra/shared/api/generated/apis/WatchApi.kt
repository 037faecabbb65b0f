/*
 * Wraps three authenticated seat endpoints under /watch/seats as suspend calls that return typed
 * HTTP responses. Each method puts whichever optional X-Dornetra headers are non-null into a
 * fresh map. It packs the HTTP method, path and headers into a RequestConfig and passes that, with
 * a body and the auth names "cookie" and "bearer", to the inherited request or jsonRequest. The
 * raw response is then wrapped together with type info for the expected body. Calls share no
 * state, since every method builds its own maps.
 */
package app.dornetra.shared.api.generated.apis

import app.dornetra.shared.api.generated.infrastructure.ApiClient
import app.dornetra.shared.api.generated.infrastructure.HttpResponse
import app.dornetra.shared.api.generated.infrastructure.RequestConfig
import app.dornetra.shared.api.generated.infrastructure.RequestMethod
import app.dornetra.shared.api.generated.infrastructure.TypedBodyProvider
import app.dornetra.shared.api.generated.models.Seat
import app.dornetra.shared.api.generated.models.SeatRequest
import io.ktor.client.HttpClient
import io.ktor.util.reflect.typeInfo

/**
 * The class and every method are open, so a subclass can override any single call while keeping
 * the rest.
 */
open class WatchApi(
    baseUrl: String,
    httpClient: HttpClient,
) : ApiClient(baseUrl, httpClient) {

    /**
     * @param xDornetraApp (optional)
     * @param xDornetraDevice (optional)
     * @return Unit
     */
    @Suppress("UNCHECKED_CAST")
    open suspend fun releaseSeat(id: kotlin.String, xDornetraApp: kotlin.String? = null, xDornetraDevice: kotlin.String? = null) : HttpResponse<Unit> {
        val localVariableAuthNames = listOf<String>("cookie", "bearer")

        // A DELETE here carries no payload, so EmptyContent goes to the plain request helper.
        val localVariableBody = io.ktor.client.utils.EmptyContent

        val localVariableQuery = mutableMapOf<String, String>()
        val localVariableHeaders = mutableMapOf<String, String>()
        // A null argument adds no entry at all rather than an empty header; passing only
        // xDornetraApp = "tv" yields a one-entry map.
        xDornetraApp?.let { localVariableHeaders["X-Dornetra-App"] = xDornetraApp.toString() }
        xDornetraDevice?.let { localVariableHeaders["X-Dornetra-Device"] = xDornetraDevice.toString() }

        val localVariableConfig = RequestConfig<Any?>(
            method = RequestMethod.DELETE,
            path = "/watch/seats/{id}".replace("{"+"id"+"}", "$id"),
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        val response = request(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        )
        // Unit as the body type tells callers that no payload is expected from a successful
        // release.
        return HttpResponse(response, TypedBodyProvider(typeInfo<Unit>()))
    }

    /**
     * @param xDornetraApp (optional)
     * @param xDornetraDevice (optional)
     * @return Seat
     */
    @Suppress("UNCHECKED_CAST")
    open suspend fun renewSeat(id: kotlin.String, xDornetraApp: kotlin.String? = null, xDornetraDevice: kotlin.String? = null) : HttpResponse<Seat> {
        val localVariableAuthNames = listOf<String>("cookie", "bearer")

        // Renewal also sends no body, yet unlike release it expects a Seat back from the PUT.
        val localVariableBody = io.ktor.client.utils.EmptyContent

        val localVariableQuery = mutableMapOf<String, String>()
        val localVariableHeaders = mutableMapOf<String, String>()
        xDornetraApp?.let { localVariableHeaders["X-Dornetra-App"] = xDornetraApp.toString() }
        xDornetraDevice?.let { localVariableHeaders["X-Dornetra-Device"] = xDornetraDevice.toString() }

        val localVariableConfig = RequestConfig<Any?>(
            method = RequestMethod.PUT,
            path = "/watch/seats/{id}".replace("{"+"id"+"}", "$id"),
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        val response = request(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        )
        return HttpResponse(response, TypedBodyProvider(typeInfo<Seat>()))
    }

    /**
     * @param xDornetraApp (optional)
     * @param xDornetraDevice (optional)
     * @param xDornetraDeviceName (optional)
     * @return Seat
     */
    @Suppress("UNCHECKED_CAST")
    open suspend fun takeSeat(seatRequest: SeatRequest, xDornetraApp: kotlin.String? = null, xDornetraDevice: kotlin.String? = null, xDornetraDeviceName: kotlin.String? = null) : HttpResponse<Seat> {
        val localVariableAuthNames = listOf<String>("cookie", "bearer")

        // The SeatRequest model itself is the body, which is why this method calls jsonRequest
        // instead of request.
        val localVariableBody = seatRequest

        val localVariableQuery = mutableMapOf<String, String>()
        val localVariableHeaders = mutableMapOf<String, String>()
        xDornetraApp?.let { localVariableHeaders["X-Dornetra-App"] = xDornetraApp.toString() }
        xDornetraDevice?.let { localVariableHeaders["X-Dornetra-Device"] = xDornetraDevice.toString() }
        // Only takeSeat sends the device-name header, so it appears on POST requests alone.
        xDornetraDeviceName?.let { localVariableHeaders["X-Dornetra-Device-Name"] = xDornetraDeviceName.toString() }

        val localVariableConfig = RequestConfig<Any?>(
            method = RequestMethod.POST,
            path = "/watch/seats",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        val response = jsonRequest(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        )
        // The Seat body is not decoded here. The wrapper holds the response and the target type
        // for later decoding.
        return HttpResponse(response, TypedBodyProvider(typeInfo<Seat>()))
    }
}
