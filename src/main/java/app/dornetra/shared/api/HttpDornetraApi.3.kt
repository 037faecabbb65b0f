/*
 * Implements DornetraApi's profile operations over HTTP. Profile updates build a partial JSON
 * object by hand and send it with PATCH through the Ktor client. The response body is checked for
 * a 2xx status, then decoded with a lenient local Json instance and mapped to the app's Profile.
 * Deleting and selecting a profile go through the generated ProfilesApi instead, each result
 * passing through orThrow.
 */
package app.dornetra.shared.api

import app.dornetra.shared.api.generated.apis.ProfilesApi
import app.dornetra.shared.api.generated.models.Profile as ApiProfile
import app.dornetra.shared.api.generated.models.SelectProfileRequest
import io.ktor.client.HttpClient
import io.ktor.client.request.patch
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLParameter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The URL is built as base plus "/profiles/", so a base ending in a slash yields a double slash.
 */
class HttpDornetraApi(
    private val client: HttpClient,
    private val base: String,
    private val profilesApi: ProfilesApi,
) : DornetraApi {

    private companion object {
        /** Used where a response body is decoded by hand. */
        private val json = Json { configureJson(this) }

        private fun configureJson(json: JsonBuilder) = json.run {
            // Extra server fields are skipped rather than failing the decode into ApiProfile.
            ignoreUnknownKeys = true
            encodeDefaults = false
        }
    }

    override suspend fun updateProfile(id: String, change: ProfileChange): Profile {
        // Only the fields present in the change are sent; `pin` and `playlistIds`
        // use an explicit `null` to clear the stored value.
        val updateJson = buildJsonObject {
            // Only the name is trimmed; handle and colour are sent exactly as given.
            change.name?.let { put("name", it.trim()) }
            change.handle?.let { put("handle", it) }
            change.colour?.let { put("colour", it) }
            when (val pin = change.pin) {
                // Field omitted.
                PinChange.Keep -> Unit
                // Explicit `null`: clear the PIN.
                PinChange.Remove -> put("pin", JsonNull)
                // Set a new PIN.
                is PinChange.Set -> put("pin", pin.pin)
            }
            when (val access = change.playlists) {
                null -> Unit
                PlaylistAccess.All -> put("playlistIds", JsonNull)
                is PlaylistAccess.Only -> putJsonArray("playlistIds") { access.playlistIds.forEach { add(it) } }
            }
        }
        // Encoding keeps the id a single path segment, so "a/b" is sent as "a%2Fb".
        val response = client.patch("$base/profiles/${id.encodeURLParameter()}") {
            contentType(ContentType.Application.Json)
            setBody(updateJson)
        }
        // The body is read before the status check, so the same text feeds both the error and the
        // decoded profile.
        val raw = response.bodyAsText()
        if (response.status.value !in 200..299) throw errorFrom(response.status.value, raw)
        return json.decodeFromString<ApiProfile>(raw).toProfile()
    }

    override suspend fun deleteProfile(id: String) {
        profilesApi.deleteProfile(id).orThrow()
    }

    /**
     * The PIN travels in the request body, not the URL.
     */
    override suspend fun selectProfile(id: String, pin: String): Profile =
        profilesApi.selectProfile(id, selectProfileRequest = SelectProfileRequest(pin)).orThrow().toProfile()
}
