/*
 * Wraps eight authenticated HTTP endpoints (follows, sync pull and push, library docs, settings
 * and playlists) on top of ApiClient, sharing only the baseUrl and httpClient handed to it. Each
 * method builds the same kind of request: a header map filled from whichever optional
 * X-Dornetra-* values are non-null, a query map, and a RequestConfig holding the method and path.
 * Methods with a model body send it through jsonRequest, while those with EmptyContent use
 * request. Each then wraps the raw response in an HttpResponse that carries a TypedBodyProvider
 * naming the expected body type. The calls are independent of one another and need no particular
 * order.
 */
package app.dornetra.shared.api.generated.apis

import app.dornetra.shared.api.generated.infrastructure.ApiClient
import app.dornetra.shared.api.generated.infrastructure.HttpResponse
import app.dornetra.shared.api.generated.infrastructure.RequestConfig
import app.dornetra.shared.api.generated.infrastructure.RequestMethod
import app.dornetra.shared.api.generated.infrastructure.TypedBodyProvider
import app.dornetra.shared.api.generated.models.Follow
import app.dornetra.shared.api.generated.models.FollowInput
import app.dornetra.shared.api.generated.models.LibraryDoc
import app.dornetra.shared.api.generated.models.LibraryDocInput
import app.dornetra.shared.api.generated.models.LibraryKey
import app.dornetra.shared.api.generated.models.ListFollows200Response
import app.dornetra.shared.api.generated.models.Playlist
import app.dornetra.shared.api.generated.models.PlaylistPatch
import app.dornetra.shared.api.generated.models.Settings
import app.dornetra.shared.api.generated.models.SyncChanges
import app.dornetra.shared.api.generated.models.SyncPush
import app.dornetra.shared.api.generated.models.SyncPushResult

import io.ktor.client.HttpClient
import io.ktor.client.utils.EmptyContent
import io.ktor.util.reflect.TypeInfo

import kotlin.reflect.typeOf

/**
 * Declared open, with every method open too, so a subclass can override any single endpoint while
 * keeping the rest.
 */
open class SyncApi(
    baseUrl: String,
    httpClient: HttpClient
) : ApiClient(baseUrl, httpClient) {

    /**
    * Follow.
    *
    * @param followInput 
    * @param xDornetraApp  (optional)
    * @param xDornetraDevice  (optional)
    * @param xDornetraDeviceName  (optional)
    * @return [HttpResponse]<[Follow]>
    */
    open suspend fun follow(followInput: FollowInput, xDornetraApp: kotlin.String? = null, xDornetraDevice: kotlin.String? = null, xDornetraDeviceName: kotlin.String? = null) : HttpResponse<Follow> {
        // Every method in this class passes these same two auth names to ApiClient; the
        // credentials themselves ride on the HttpClient.
        val localVarAuthNames = listOf("cookie", "bearer")

        // The FollowInput is passed unchanged as the body, which is why this method goes through
        // jsonRequest rather than request.
        val localVariableBody = followInput
        // No query parameters exist for this endpoint, but RequestConfig still takes a map, so an
        // empty one is passed.
        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<kotlin.String, String>()
        // A header is added only when its value is non-null, so a null leaves the header out
        // entirely rather than sending an empty value; for example, xDornetraApp = "web" yields
        // X-Dornetra-App: web, and toString on a String returns it unchanged.
        if (xDornetraApp != null) {
            localVariableHeaders["X-Dornetra-App"] = xDornetraApp.toString()
        }
        if (xDornetraDevice != null) {
            localVariableHeaders["X-Dornetra-Device"] = xDornetraDevice.toString()
        }
        if (xDornetraDeviceName != null) {
            localVariableHeaders["X-Dornetra-Device-Name"] = xDornetraDeviceName.toString()
        }

        // Every request in this class is marked requiresAuthentication = true, together with the
        // auth names above.
        val localVarRequestConfig = RequestConfig<Any?>(
            method = RequestMethod.POST,
            path = "/follows",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        // jsonRequest receives the model body; Any? only types the config, and the reply is typed
        // by the provider below.
        val localVarResponse = jsonRequest<Any?>(
            requestConfig = localVarRequestConfig,
            body = localVariableBody,
            authNames = localVarAuthNames,
        )

        // typeOf is wrapped in try/catch so that if obtaining the KType throws, TypeInfo is built
        // with null in its place and only the class reference is left to describe Follow.
        return HttpResponse(
            localVarResponse,
            TypedBodyProvider<Follow>(TypeInfo(Follow::class, try { typeOf<Follow>() } catch (e: Throwable) { null })),
        )
    }

    /**
    * List the caller's follows.
    *
    * @param xDornetraApp  (optional)
    * @param xDornetraDevice  (optional)
    * @param xDornetraDeviceName  (optional)
    * @return HttpResponse<ListFollows200Response>
    */
    open suspend fun listFollows(xDornetraApp: kotlin.String? = null, xDornetraDevice: kotlin.String? = null, xDornetraDeviceName: kotlin.String? = null) : HttpResponse<ListFollows200Response> {
        val localVarAuthNames = listOf("cookie", "bearer")

        // EmptyContent marks a GET with no body, so this call uses request instead of jsonRequest.
        val localVariableBody = EmptyContent
        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<kotlin.String, String>()
        if (xDornetraApp != null) {
            localVariableHeaders["X-Dornetra-App"] = xDornetraApp.toString()
        }
        if (xDornetraDevice != null) {
            localVariableHeaders["X-Dornetra-Device"] = xDornetraDevice.toString()
        }
        if (xDornetraDeviceName != null) {
            localVariableHeaders["X-Dornetra-Device-Name"] = xDornetraDeviceName.toString()
        }

        // GET on /follows, the same path that follow POSTs to; only the method tells the two
        // apart.
        val localVarRequestConfig = RequestConfig<Any?>(
            method = RequestMethod.GET,
            path = "/follows",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        // Plain request is used because there is no body to serialize.
        val localVarResponse = request<Any?>(
            requestConfig = localVarRequestConfig,
            body = localVariableBody,
            authNames = localVarAuthNames,
        )

        // The expected body is ListFollows200Response, a wrapper model rather than a bare list of
        // Follow.
        return HttpResponse(
            localVarResponse,
            TypedBodyProvider<ListFollows200Response>(TypeInfo(ListFollows200Response::class, try { typeOf<ListFollows200Response>() } catch (e: Throwable) { null })),
        )
    }

    /**
    * Pull changes; `since` and `limit` are sent as query parameters when set.
    *
    * @param xDornetraApp  (optional)
    * @param xDornetraDevice  (optional)
    * @param xDornetraDeviceName  (optional)
    * @param since  (optional)
    * @param limit  (optional, default to 500)
    * @return HttpResponse<SyncChanges>
    */
    open suspend fun pullChanges(xDornetraApp: kotlin.String? = null, xDornetraDevice: kotlin.String? = null, xDornetraDeviceName: kotlin.String? = null, since: kotlin.String? = null, limit: kotlin.Int? = 500) : HttpResponse<SyncChanges> {
        val localVarAuthNames = listOf("cookie", "bearer")

        // Pulling changes sends no body; everything it needs is in the query and headers.
        val localVariableBody = EmptyContent
        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()
                        // Each query parameter is set only when its value is non-null. Inside
                        // apply the outer parameter is used, already smart-cast to non-null. With
                        // defaults, pullChanges() sends limit=500 and no since. pullChanges(since
                        // = "abc", limit = null) sends only since=abc, and no limit is sent at
                        // all.
                        since?.apply { localVariableQuery["since"] = listOf(since.toString()) }
                        limit?.apply { localVariableQuery["limit"] = listOf(limit.toString()) }
        // Headers are collected after the query map; the two maps are independent, so the order
        // does not matter.
        val localVariableHeaders = mutableMapOf<kotlin.String, String>()
        if (xDornetraApp != null) {
            localVariableHeaders["X-Dornetra-App"] = xDornetraApp.toString()
        }
        if (xDornetraDevice != null) {
            localVariableHeaders["X-Dornetra-Device"] = xDornetraDevice.toString()
        }
        if (xDornetraDeviceName != null) {
            localVariableHeaders["X-Dornetra-Device-Name"] = xDornetraDeviceName.toString()
        }

        // GET on /sync reads changes; pushChanges uses POST on the same path.
        val localVarRequestConfig = RequestConfig<Any?>(
            method = RequestMethod.GET,
            path = "/sync",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        // Sent through request since the body is EmptyContent.
        val localVarResponse = request<Any?>(
            requestConfig = localVarRequestConfig,
            body = localVariableBody,
            authNames = localVarAuthNames,
        )

        // The response body is expected to decode as SyncChanges.
        return HttpResponse(
            localVarResponse,
            TypedBodyProvider<SyncChanges>(TypeInfo(SyncChanges::class, try { typeOf<SyncChanges>() } catch (e: Throwable) { null })),
        )
    }

    /**
    * Push local changes.
    *
    * @param syncPush 
    * @param xDornetraApp  (optional)
    * @param xDornetraDevice  (optional)
    * @param xDornetraDeviceName  (optional)
    * @return HttpResponse<SyncPushResult>
    */
    open suspend fun pushChanges(syncPush: SyncPush, xDornetraApp: kotlin.String? = null, xDornetraDevice: kotlin.String? = null, xDornetraDeviceName: kotlin.String? = null) : HttpResponse<SyncPushResult> {
        val localVarAuthNames = listOf("cookie", "bearer")

        // The whole SyncPush model is sent as the body in one request.
        val localVariableBody = syncPush
        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<kotlin.String, String>()
        if (xDornetraApp != null) {
            localVariableHeaders["X-Dornetra-App"] = xDornetraApp.toString()
        }
        if (xDornetraDevice != null) {
            localVariableHeaders["X-Dornetra-Device"] = xDornetraDevice.toString()
        }
        if (xDornetraDeviceName != null) {
            localVariableHeaders["X-Dornetra-Device-Name"] = xDornetraDeviceName.toString()
        }

        // POST to /sync, sharing the path with pullChanges but differing in method.
        val localVarRequestConfig = RequestConfig<Any?>(
            method = RequestMethod.POST,
            path = "/sync",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        // jsonRequest carries the SyncPush body.
        val localVarResponse = jsonRequest<Any?>(
            requestConfig = localVarRequestConfig,
            body = localVariableBody,
            authNames = localVarAuthNames,
        )

        // The reply is typed as SyncPushResult rather than echoing the pushed SyncPush.
        return HttpResponse(
            localVarResponse,
            TypedBodyProvider<SyncPushResult>(TypeInfo(SyncPushResult::class, try { typeOf<SyncPushResult>() } catch (e: Throwable) { null })),
        )
    }

    /**
    * Store a library doc under the given key.
    *
    * @param key library kind
    * @param libraryDocInput 
    * @param xDornetraApp  (optional)
    * @param xDornetraDevice  (optional)
    * @param xDornetraDeviceName  (optional)
    * @return [HttpResponse]<[LibraryDoc]>
    */
    open suspend fun putLibrary(key: LibraryKey, libraryDocInput: LibraryDocInput, xDornetraApp: kotlin.String? = null, xDornetraDevice: kotlin.String? = null, xDornetraDeviceName: kotlin.String? = null) : HttpResponse<LibraryDoc> {
        val localVarAuthNames = listOf("cookie", "bearer")

        // The LibraryDocInput is sent as-is; the key goes into the path, not the body.
        val localVariableBody = libraryDocInput
        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<kotlin.String, String>()
        if (xDornetraApp != null) {
            localVariableHeaders["X-Dornetra-App"] = xDornetraApp.toString()
        }
        if (xDornetraDevice != null) {
            localVariableHeaders["X-Dornetra-Device"] = xDornetraDevice.toString()
        }
        if (xDornetraDeviceName != null) {
            localVariableHeaders["X-Dornetra-Device-Name"] = xDornetraDeviceName.toString()
        }

        // The {key} placeholder is replaced with key.value converted to text, so a key whose value
        // is "k" produces the path /library/k; the text is inserted exactly as produced, with no
        // further change in this method.
        val localVarRequestConfig = RequestConfig<Any?>(
            method = RequestMethod.PUT,
            path = "/library/{key}".replace("{"+"key"+"}", key.value.toString()),
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        // PUT with a JSON body goes through jsonRequest like the other body-carrying methods.
        val localVarResponse = jsonRequest<Any?>(
            requestConfig = localVarRequestConfig,
            body = localVariableBody,
            authNames = localVarAuthNames,
        )

        // The stored document comes back typed as LibraryDoc, a different model from the
        // LibraryDocInput that was sent.
        return HttpResponse(
            localVarResponse,
            TypedBodyProvider<LibraryDoc>(TypeInfo(LibraryDoc::class, try { typeOf<LibraryDoc>() } catch (e: Throwable) { null })),
        )
    }

    /**
    * Replace user settings; returns the stored copy.
    *
    * @param settings 
    * @param xDornetraApp  (optional)
    * @param xDornetraDevice  (optional)
    * @param xDornetraDeviceName  (optional)
    * @return [HttpResponse]<[Settings]>
    */
    open suspend fun putSettings(settings: Settings, xDornetraApp: kotlin.String? = null, xDornetraDevice: kotlin.String? = null, xDornetraDeviceName: kotlin.String? = null) : HttpResponse<Settings> {
        val localVarAuthNames = listOf("cookie", "bearer")

        // The full Settings object is the body; PUT here sends the complete settings object.
        val localVariableBody = settings
        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<kotlin.String, String>()
        if (xDornetraApp != null) {
            localVariableHeaders["X-Dornetra-App"] = xDornetraApp.toString()
        }
        if (xDornetraDevice != null) {
            localVariableHeaders["X-Dornetra-Device"] = xDornetraDevice.toString()
        }
        if (xDornetraDeviceName != null) {
            localVariableHeaders["X-Dornetra-Device-Name"] = xDornetraDeviceName.toString()
        }

        // PUT on the fixed path /settings, with no path parameters.
        val localVarRequestConfig = RequestConfig<Any?>(
            method = RequestMethod.PUT,
            path = "/settings",
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        // jsonRequest sends the Settings body.
        val localVarResponse = jsonRequest<Any?>(
            requestConfig = localVarRequestConfig,
            body = localVariableBody,
            authNames = localVarAuthNames,
        )

        // The response is decoded as Settings, the same type that was sent.
        return HttpResponse(
            localVarResponse,
            TypedBodyProvider<Settings>(TypeInfo(Settings::class, try { typeOf<Settings>() } catch (e: Throwable) { null })),
        )
    }

    /**
    * Unfollow (delete the follow with the given id).
    *
    * @param id follow id
    * @param xDornetraApp  (optional)
    * @param xDornetraDevice  (optional)
    * @param xDornetraDeviceName  (optional)
    * @return HttpResponse<Unit>
    */
    open suspend fun unfollow(id: kotlin.String, xDornetraApp: kotlin.String? = null, xDornetraDevice: kotlin.String? = null, xDornetraDeviceName: kotlin.String? = null) : HttpResponse<Unit> {
        val localVarAuthNames = listOf("cookie", "bearer")

        // DELETE sends no body, so EmptyContent is used with request.
        val localVariableBody = EmptyContent
        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<kotlin.String, String>()
        if (xDornetraApp != null) {
            localVariableHeaders["X-Dornetra-App"] = xDornetraApp.toString()
        }
        if (xDornetraDevice != null) {
            localVariableHeaders["X-Dornetra-Device"] = xDornetraDevice.toString()
        }
        if (xDornetraDeviceName != null) {
            localVariableHeaders["X-Dornetra-Device-Name"] = xDornetraDeviceName.toString()
        }

        // The id is substituted directly into the path with no conversion, so id "42" gives
        // /follows/42.
        val localVarRequestConfig = RequestConfig<Any?>(
            method = RequestMethod.DELETE,
            path = "/follows/{id}".replace("{"+"id"+"}", id),
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        // request, not jsonRequest, because the body is empty.
        val localVarResponse = request<Any?>(
            requestConfig = localVarRequestConfig,
            body = localVariableBody,
            authNames = localVarAuthNames,
        )

        // The provider is typed Unit, so callers get no model back from an unfollow, only the
        // response itself.
        return HttpResponse(
            localVarResponse,
            TypedBodyProvider<Unit>(TypeInfo(Unit::class, try { typeOf<Unit>() } catch (e: Throwable) { null })),
        )
    }

    /**
    * Partial update of a playlist.
    *
    * @param id playlist id
    * @param playlistPatch 
    * @param xDornetraApp  (optional)
    * @param xDornetraDevice  (optional)
    * @param xDornetraDeviceName  (optional)
    * @return [HttpResponse]<[Playlist]>
    */
    open suspend fun updatePlaylist(id: kotlin.String, playlistPatch: PlaylistPatch, xDornetraApp: kotlin.String? = null, xDornetraDevice: kotlin.String? = null, xDornetraDeviceName: kotlin.String? = null) : HttpResponse<Playlist> {
        val localVarAuthNames = listOf("cookie", "bearer")

        // Only the PlaylistPatch is sent; the playlist id travels in the path.
        val localVariableBody = playlistPatch
        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()
        val localVariableHeaders = mutableMapOf<kotlin.String, String>()
        if (xDornetraApp != null) {
            localVariableHeaders["X-Dornetra-App"] = xDornetraApp.toString()
        }
        if (xDornetraDevice != null) {
            localVariableHeaders["X-Dornetra-Device"] = xDornetraDevice.toString()
        }
        if (xDornetraDeviceName != null) {
            localVariableHeaders["X-Dornetra-Device-Name"] = xDornetraDeviceName.toString()
        }

        // PATCH on /playlists/{id}, with the id substituted verbatim as in unfollow, so id "p1"
        // gives /playlists/p1.
        val localVarRequestConfig = RequestConfig<Any?>(
            method = RequestMethod.PATCH,
            path = "/playlists/{id}".replace("{"+"id"+"}", id),
            query = localVariableQuery,
            headers = localVariableHeaders,
            requiresAuthentication = true,
        )

        // jsonRequest carries the PlaylistPatch body.
        val localVarResponse = jsonRequest<Any?>(
            requestConfig = localVarRequestConfig,
            body = localVariableBody,
            authNames = localVarAuthNames,
        )

        // The response is typed as Playlist, the updated playlist, rather than the patch that was
        // sent.
        return HttpResponse(
            localVarResponse,
            TypedBodyProvider<Playlist>(TypeInfo(Playlist::class, try { typeOf<Playlist>() } catch (e: Throwable) { null })),
        )
    }
}
