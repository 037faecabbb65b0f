/*
 * Exposes the profile, handle and account endpoints of an HTTP API as suspend functions over a
 * Ktor HttpClient. Each method builds its own list of auth names, a body, an empty query map and a
 * header map. Only the optional X-Dornetra-* values that are not null go into that header map.
 * The method then passes a RequestConfig to the inherited request or jsonRequest helper and
 * converts the result with wrap. Beyond what ApiClient keeps from the constructor, no state is
 * shared between calls, and nothing here imposes an order on them.
 */
package app.dornetra.shared.api.generated.apis

import app.dornetra.shared.api.generated.infrastructure.ApiClient
import app.dornetra.shared.api.generated.infrastructure.HttpResponse
import app.dornetra.shared.api.generated.infrastructure.RequestConfig
import app.dornetra.shared.api.generated.infrastructure.RequestMethod
import app.dornetra.shared.api.generated.infrastructure.wrap
import app.dornetra.shared.api.generated.models.AccountDetails
import app.dornetra.shared.api.generated.models.CheckHandle200Response
import app.dornetra.shared.api.generated.models.Me
import app.dornetra.shared.api.generated.models.Profile
import app.dornetra.shared.api.generated.models.ProfileInput
import app.dornetra.shared.api.generated.models.ProfileList
import app.dornetra.shared.api.generated.models.SelectProfileRequest

import io.ktor.client.HttpClient

/**
 * The base URL and client pass straight to ApiClient. The class and every method are open, so a
 * subclass can replace a single endpoint and leave the rest unchanged.
 */
open class ProfilesApi(baseUrl: String, httpClient: HttpClient) : ApiClient(baseUrl, httpClient) {

    /**
     * Check handle
     *
     * @param handle 
     * @param xDornetraApp  (optional)
     * @return HttpResponse<CheckHandle200Response>
     */
    open suspend fun checkHandle(handle: kotlin.String, xDornetraApp: kotlin.String? = null) : HttpResponse<CheckHandle200Response> {

        // Both scheme names are handed on together with requiresAuthentication = true. The
        // credential itself rides on the HttpClient (cookie storage or default headers), not here.
        val localVariableAuthNames = listOf<String>("cookie", "bearer")

        // A GET carries no payload, so EmptyContent is sent and the plain request helper is used
        // rather than jsonRequest.
        val localVariableBody = io.ktor.client.utils.EmptyContent
        // No endpoint in this class defines query parameters, yet an empty map is still built so
        // RequestConfig receives the same shape for every call.
        val localVariableQuery = mutableMapOf<kotlin.String, kotlin.collections.List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<kotlin.String, kotlin.String>()
        // A null argument leaves the header out entirely rather than sending an empty value.
        // checkHandle accepts only the app header, not the two device headers.
        if(xDornetraApp != null)
            localVariableHeaders["X-Dornetra-App"] = xDornetraApp.toString()

        // The placeholder is filled by plain string replace, so the handle goes into the path
        // exactly as given, with no encoding applied in this method. For example, handle "ann"
        // yields "/handles/ann".
        return (request<CheckHandle200Response>(
            RequestConfig(RequestMethod.GET, "/handles/{handle}".replace("{" + "handle" + "}", "$handle"), query = localVariableQuery, headers = localVariableHeaders, requiresAuthentication = true),
            body = localVariableBody,
            authNames = localVariableAuthNames
        )).wrap()
    }

    /**
     * Create profile
     *
     * @param profileInput 
     * @param xDornetraApp  (optional)
     * @param xDornetraDevice  (optional)
     * @param xDornetraDeviceName  (optional)
     * @return HttpResponse<Profile>
     */
    open suspend fun createProfile(profileInput: ProfileInput, xDornetraApp: kotlin.String? = null, xDornetraDevice: kotlin.String? = null, xDornetraDeviceName: kotlin.String? = null) : HttpResponse<Profile> {

        val localVariableAuthNames = listOf<String>("cookie", "bearer")

        // The ProfileInput object itself is the body. Because it goes through jsonRequest, turning
        // it into JSON is left to that helper.
        val localVariableBody = profileInput
        val localVariableQuery = mutableMapOf<kotlin.String, kotlin.collections.List<kotlin.String>>()
        // The three headers are set independently. Passing only xDornetraDevice = "d1", for
        // example, gives a map with the single entry X-Dornetra-Device to "d1".
        val localVariableHeaders = mutableMapOf<kotlin.String, kotlin.String>()
        if(xDornetraApp != null)
            localVariableHeaders["X-Dornetra-App"] = xDornetraApp.toString()
        if(xDornetraDevice != null)
            localVariableHeaders["X-Dornetra-Device"] = xDornetraDevice.toString()
        if(xDornetraDeviceName != null)
            localVariableHeaders["X-Dornetra-Device-Name"] = xDornetraDeviceName.toString()

        // This call shares the fixed "/profiles" path with listProfiles; only the POST method
        // tells the two apart. The reply is typed as the created Profile.
        return (jsonRequest<Profile>(
            RequestConfig(RequestMethod.POST, "/profiles", query = localVariableQuery, headers = localVariableHeaders, requiresAuthentication = true),
            body = localVariableBody,
            authNames = localVariableAuthNames
        )).wrap()
    }

    /**
     * Delete profile
     *
     * @param id 
     * @param xDornetraApp  (optional)
     * @param xDornetraDevice  (optional)
     * @param xDornetraDeviceName  (optional)
     * @return HttpResponse<Unit>
     */
    open suspend fun deleteProfile(id: kotlin.String, xDornetraApp: kotlin.String? = null, xDornetraDevice: kotlin.String? = null, xDornetraDeviceName: kotlin.String? = null) : HttpResponse<Unit> {

        val localVariableAuthNames = listOf<String>("cookie", "bearer")

        // Deleting sends no payload, so EmptyContent is used as in the GET calls.
        val localVariableBody = io.ktor.client.utils.EmptyContent
        val localVariableQuery = mutableMapOf<kotlin.String, kotlin.collections.List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<kotlin.String, kotlin.String>()
        if(xDornetraApp != null)
            localVariableHeaders["X-Dornetra-App"] = xDornetraApp.toString()
        if(xDornetraDevice != null)
            localVariableHeaders["X-Dornetra-Device"] = xDornetraDevice.toString()
        if(xDornetraDeviceName != null)
            localVariableHeaders["X-Dornetra-Device-Name"] = xDornetraDeviceName.toString()

        // The type argument is Unit because no reply model is declared for this endpoint. An id of
        // "42", for example, gives the path "/profiles/42".
        return (request<Unit>(
            RequestConfig(RequestMethod.DELETE, "/profiles/{id}".replace("{" + "id" + "}", "$id"), query = localVariableQuery, headers = localVariableHeaders, requiresAuthentication = true),
            body = localVariableBody,
            authNames = localVariableAuthNames
        )).wrap()
    }

    /**
     * List profiles
     *
     * @param xDornetraApp  (optional)
     * @param xDornetraDevice  (optional)
     * @param xDornetraDeviceName  (optional)
     * @return HttpResponse<ProfileList>
     */
    open suspend fun listProfiles(xDornetraApp: kotlin.String? = null, xDornetraDevice: kotlin.String? = null, xDornetraDeviceName: kotlin.String? = null) : HttpResponse<ProfileList> {

        val localVariableAuthNames = listOf<String>("cookie", "bearer")

        // Listing takes no path or body input, so the only per-call variation is the optional
        // headers.
        val localVariableBody = io.ktor.client.utils.EmptyContent
        val localVariableQuery = mutableMapOf<kotlin.String, kotlin.collections.List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<kotlin.String, kotlin.String>()
        if(xDornetraApp != null)
            localVariableHeaders["X-Dornetra-App"] = xDornetraApp.toString()
        if(xDornetraDevice != null)
            localVariableHeaders["X-Dornetra-Device"] = xDornetraDevice.toString()
        if(xDornetraDeviceName != null)
            localVariableHeaders["X-Dornetra-Device-Name"] = xDornetraDeviceName.toString()

        // The reply is decoded as a ProfileList instead of a single Profile.
        return (request<ProfileList>(
            RequestConfig(RequestMethod.GET, "/profiles", query = localVariableQuery, headers = localVariableHeaders, requiresAuthentication = true),
            body = localVariableBody,
            authNames = localVariableAuthNames
        )).wrap()
    }

    /**
     * Select profile
     *
     * @param id 
     * @param xDornetraApp  (optional)
     * @param xDornetraDevice  (optional)
     * @param xDornetraDeviceName  (optional)
     * @param selectProfileRequest  (optional)
     * @return HttpResponse<Profile>
     */
    open suspend fun selectProfile(id: kotlin.String, xDornetraApp: kotlin.String? = null, xDornetraDevice: kotlin.String? = null, xDornetraDeviceName: kotlin.String? = null, selectProfileRequest: SelectProfileRequest? = null) : HttpResponse<Profile> {

        val localVariableAuthNames = listOf<String>("cookie", "bearer")

        // The request object is optional and is passed as is. When it is null, the body given to
        // jsonRequest is null, and what goes on the wire then depends on ApiClient.
        val localVariableBody = selectProfileRequest
        val localVariableQuery = mutableMapOf<kotlin.String, kotlin.collections.List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<kotlin.String, kotlin.String>()
        if(xDornetraApp != null)
            localVariableHeaders["X-Dornetra-App"] = xDornetraApp.toString()
        if(xDornetraDevice != null)
            localVariableHeaders["X-Dornetra-Device"] = xDornetraDevice.toString()
        if(xDornetraDeviceName != null)
            localVariableHeaders["X-Dornetra-Device-Name"] = xDornetraDeviceName.toString()

        // The id is substituted ahead of the fixed "/select" suffix, so id "7" gives
        // "/profiles/7/select".
        return (jsonRequest<Profile>(
            RequestConfig(RequestMethod.POST, "/profiles/{id}/select".replace("{" + "id" + "}", "$id"), query = localVariableQuery, headers = localVariableHeaders, requiresAuthentication = true),
            body = localVariableBody,
            authNames = localVariableAuthNames
        )).wrap()
    }

    /**
     * Update account details
     * @param accountDetails 
     * @param xDornetraApp  (optional)
     * @param xDornetraDevice  (optional)
     * @param xDornetraDeviceName  (optional)
     * @return HttpResponse<Me>
     */
    open suspend fun updateAccountDetails(accountDetails: AccountDetails, xDornetraApp: kotlin.String? = null, xDornetraDevice: kotlin.String? = null, xDornetraDeviceName: kotlin.String? = null) : HttpResponse<Me> {

        val localVariableAuthNames = listOf<String>("cookie", "bearer")

        // AccountDetails is the JSON body for a partial update, which is why the method is PATCH
        // rather than POST.
        val localVariableBody = accountDetails
        val localVariableQuery = mutableMapOf<kotlin.String, kotlin.collections.List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<kotlin.String, kotlin.String>()
        if(xDornetraApp != null)
            localVariableHeaders["X-Dornetra-App"] = xDornetraApp.toString()
        if(xDornetraDevice != null)
            localVariableHeaders["X-Dornetra-Device"] = xDornetraDevice.toString()
        if(xDornetraDeviceName != null)
            localVariableHeaders["X-Dornetra-Device-Name"] = xDornetraDeviceName.toString()

        // The path "/me" has no placeholder, so the request itself names no account. Unlike the
        // profile calls, the reply is decoded as Me.
        return (jsonRequest<Me>(
            RequestConfig(RequestMethod.PATCH, "/me", query = localVariableQuery, headers = localVariableHeaders, requiresAuthentication = true),
            body = localVariableBody,
            authNames = localVariableAuthNames
        )).wrap()
    }
}
