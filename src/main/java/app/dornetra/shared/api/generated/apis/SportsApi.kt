/*
 * Wraps six authenticated GET endpoints for schedules, leagues, teams, players and searches in
 * suspend functions that return typed responses. Every method takes the same steps. It gathers its
 * optional query values and the three optional X-Dornetra headers into maps, skipping nulls. It
 * then builds a RequestConfig with a fixed or id-filled path and hands it, with an empty body and
 * the auth names "cookie" and "bearer", to the inherited request. The raw result is paired with a
 * TypedBodyProvider for the method's model type; the class adds no fields of its own, since the
 * base URL and HttpClient go straight to ApiClient.
 */
package app.dornetra.shared.api.generated.apis

import app.dornetra.shared.api.generated.infrastructure.ApiClient
import app.dornetra.shared.api.generated.infrastructure.BodyProvider
import app.dornetra.shared.api.generated.infrastructure.HttpResponse
import app.dornetra.shared.api.generated.infrastructure.RequestConfig
import app.dornetra.shared.api.generated.infrastructure.RequestMethod
import app.dornetra.shared.api.generated.infrastructure.TypedBodyProvider
import app.dornetra.shared.api.generated.models.EntityKind
import app.dornetra.shared.api.generated.models.Schedule
import app.dornetra.shared.api.generated.models.SearchSports200Response
import app.dornetra.shared.api.generated.models.SportsEntityList

import io.ktor.client.HttpClient
import io.ktor.client.utils.EmptyContent
import io.ktor.util.reflect.TypeInfo

import kotlin.reflect.KType
import kotlin.reflect.typeOf
import kotlin.time.Instant

/**
 * Open class with open methods, so a subclass can replace any single endpoint while inheriting the
 * rest; construction needs only the base URL and client that ApiClient receives.
 */
open class SportsApi(
    baseUrl: String,
    httpClient: HttpClient,
) : ApiClient(baseUrl, httpClient) {

    /**
     * Get the schedule
     * @param from
     * @param to
     * @param xDornetraApp  (optional)
     * @param xDornetraDevice  (optional)
     * @param xDornetraDeviceName  (optional)
     * @return Schedule
     */
    open suspend fun getSchedule(
        from: Instant?,
        to: Instant?,
        xDornetraApp: kotlin.String? = null,
        xDornetraDevice: kotlin.String? = null,
        xDornetraDeviceName: kotlin.String? = null,
    ): HttpResponse<Schedule> {

        // Auth scheme names handed to request together with requiresAuthentication = true; every
        // method in this class passes this same pair in this same order.
        val localVariableAuthNames = listOf<String>("cookie", "bearer")

            // A GET here carries no payload, so the body is Ktor's EmptyContent object rather than
            // null.
            val localVariableBody = EmptyContent
            // Each query key maps to a list so a parameter could repeat, but every key this method
            // adds gets exactly one value.
            val localVariableQuery = mutableMapOf<String, List<String>>()
                .apply {
                    // A null bound is left out of the map instead of being sent as the text
                    // "null"; with both from and to null the query map stays empty.
                    if (from != null) {
                        // Instant.toString yields ISO-8601 UTC text, and that text is what goes
                        // out as the parameter value.
                        put("from", listOf(
                            from.toString()
                            )
                        )
                    }
                    // Checked on its own, so either bound can be given without the other, making
                    // the range open on one side.
                    if (to != null) {
                        put("to", listOf(
                            to.toString()
                            )
                        )
                    }
                }
            // Holds only the headers whose arguments are non-null; when all three are null the map
            // stays empty and this method adds no X-Dornetra headers.
            val localVariableHeaders = mutableMapOf<String, String>()
                .apply {
                    // toString on a String returns it unchanged, so the caller's value is sent as
                    // given.
                    if (xDornetraApp != null) {
                        put("X-Dornetra-App", xDornetraApp.toString())
                    }
                    if (xDornetraDevice != null) {
                        put("X-Dornetra-Device", xDornetraDevice.toString())
                    }
                    if (xDornetraDeviceName != null) {
                        put("X-Dornetra-Device-Name", xDornetraDeviceName.toString())
                    }
                }

            // The config ties method, path, headers and query together; requiresAuthentication is
            // true for every endpoint in this class, matching the non-empty auth name list.
            val localVariableConfig = RequestConfig<Any?>(
                method = RequestMethod.GET,
                path = "/schedule",
                headers = localVariableHeaders,
                query = localVariableQuery,
                requiresAuthentication = true
            )

            // request is a suspend call inherited from ApiClient; what comes back is the raw
            // response, before any body decoding.
            val response = request(
                localVariableConfig,
                localVariableBody,
                localVariableAuthNames
            )

            // Wrap the raw response with a body decoder for the expected type
            val type: KType? = try { typeOf<Schedule>() } catch (e: Throwable) { null }
            // If typeOf threw above, type is null and the TypeInfo carries only Schedule::class,
            // so decoding then has just the class to go on.
            val provider: BodyProvider<Schedule> = TypedBodyProvider(TypeInfo(Schedule::class, type))
            // This method never reads the body itself; the caller decodes it as Schedule through
            // the provider carried by the returned HttpResponse.
            return HttpResponse(response, provider)
    }

    /**
     * List teams in a league
     * @param id 
     * @param xDornetraApp  (optional)
     * @param xDornetraDevice  (optional)
     * @param xDornetraDeviceName  (optional)
     * @return SportsEntityList
     */
    open suspend fun listLeagueTeams(
        id: String?,
        xDornetraApp: kotlin.String? = null,
        xDornetraDevice: kotlin.String? = null,
        xDornetraDeviceName: kotlin.String? = null,
    ): HttpResponse<SportsEntityList> {

        // Same auth pair and flow as getSchedule; only the path and the lack of query parameters
        // differ.
        val localVariableAuthNames = listOf<String>("cookie", "bearer")

            val localVariableBody = EmptyContent
            // This endpoint takes no query parameters, so the map stays empty but is still passed
            // to RequestConfig.
            val localVariableQuery = mutableMapOf<String, List<String>>()
            val localVariableHeaders = mutableMapOf<String, String>()
                .apply {
                    if (xDornetraApp != null) {
                        put("X-Dornetra-App", xDornetraApp.toString())
                    }
                    if (xDornetraDevice != null) {
                        put("X-Dornetra-Device", xDornetraDevice.toString())
                    }
                    if (xDornetraDeviceName != null) {
                        put("X-Dornetra-Device-Name", xDornetraDeviceName.toString())
                    }
                }

            // The {id} placeholder in the path is replaced with id.toString(); for id "42" the
            // path becomes /sports/leagues/42/teams.
            val localVariableConfig = RequestConfig<Any?>(
                method = RequestMethod.GET,
                path = "/sports/leagues/{id}/teams".replace("{" + "id" + "}", id.toString()),
                headers = localVariableHeaders,
                query = localVariableQuery,
                requiresAuthentication = true
            )

            val response = request(
                localVariableConfig,
                localVariableBody,
                localVariableAuthNames
            )

            // Wrap the raw response with a body decoder for the expected type
            val type: KType? = try { typeOf<SportsEntityList>() } catch (e: Throwable) { null }
            // Same decoding setup as getSchedule but for SportsEntityList, the model that
            // listLeagues and listTeamPlayers also return.
            val provider: BodyProvider<SportsEntityList> = TypedBodyProvider(TypeInfo(SportsEntityList::class, type))
            return HttpResponse(response, provider)
    }

    /**
     * List leagues
     * @param xDornetraApp  (optional)
     * @param xDornetraDevice  (optional)
     * @param xDornetraDeviceName  (optional)
     * @return SportsEntityList
     */
    open suspend fun listLeagues(
        xDornetraApp: kotlin.String? = null,
        xDornetraDevice: kotlin.String? = null,
        xDornetraDeviceName: kotlin.String? = null,
    ): HttpResponse<SportsEntityList> {

        // Takes no path or query arguments, so between calls only the three optional headers can
        // vary.
        val localVariableAuthNames = listOf<String>("cookie", "bearer")

            val localVariableBody = EmptyContent
            // Empty query map, passed as is; the request differs from a bare GET to
            // /sports/leagues only by the headers below.
            val localVariableQuery = mutableMapOf<String, List<String>>()
            val localVariableHeaders = mutableMapOf<String, String>()
                .apply {
                    if (xDornetraApp != null) {
                        put("X-Dornetra-App", xDornetraApp.toString())
                    }
                    if (xDornetraDevice != null) {
                        put("X-Dornetra-Device", xDornetraDevice.toString())
                    }
                    if (xDornetraDeviceName != null) {
                        put("X-Dornetra-Device-Name", xDornetraDeviceName.toString())
                    }
                }

            // Fixed path with no placeholder, unlike the two id-based list methods around it.
            val localVariableConfig = RequestConfig<Any?>(
                method = RequestMethod.GET,
                path = "/sports/leagues",
                headers = localVariableHeaders,
                query = localVariableQuery,
                requiresAuthentication = true
            )

            val response = request(
                localVariableConfig,
                localVariableBody,
                localVariableAuthNames
            )

            // Wrap the raw response with a body decoder for the expected type
            val type: KType? = try { typeOf<SportsEntityList>() } catch (e: Throwable) { null }
            // The decoded model is the same SportsEntityList as for team and player lists, so
            // callers can treat all three results alike.
            val provider: BodyProvider<SportsEntityList> = TypedBodyProvider(TypeInfo(SportsEntityList::class, type))
            return HttpResponse(response, provider)
    }

    /**
     * List players in a team
     * @param id 
     * @param xDornetraApp  (optional)
     * @param xDornetraDevice  (optional)
     * @param xDornetraDeviceName  (optional)
     * @return SportsEntityList
     */
    open suspend fun listTeamPlayers(
        id: String?,
        xDornetraApp: kotlin.String? = null,
        xDornetraDevice: kotlin.String? = null,
        xDornetraDeviceName: kotlin.String? = null,
    ): HttpResponse<SportsEntityList> {

        val localVariableAuthNames = listOf<String>("cookie", "bearer")

            // No body and no query, as in listLeagueTeams; id is the only value placed in the URL.
            val localVariableBody = EmptyContent
            val localVariableQuery = mutableMapOf<String, List<String>>()
            val localVariableHeaders = mutableMapOf<String, String>()
                .apply {
                    if (xDornetraApp != null) {
                        put("X-Dornetra-App", xDornetraApp.toString())
                    }
                    if (xDornetraDevice != null) {
                        put("X-Dornetra-Device", xDornetraDevice.toString())
                    }
                    if (xDornetraDeviceName != null) {
                        put("X-Dornetra-Device-Name", xDornetraDeviceName.toString())
                    }
                }

            // Same substitution as listLeagueTeams, for teams instead of leagues: id "7" yields
            // /sports/teams/7/players.
            val localVariableConfig = RequestConfig<Any?>(
                method = RequestMethod.GET,
                path = "/sports/teams/{id}/players".replace("{" + "id" + "}", id.toString()),
                headers = localVariableHeaders,
                query = localVariableQuery,
                requiresAuthentication = true
            )

            val response = request(
                localVariableConfig,
                localVariableBody,
                localVariableAuthNames
            )

            // Wrap the raw response with a body decoder for the expected type
            val type: KType? = try { typeOf<SportsEntityList>() } catch (e: Throwable) { null }
            val provider: BodyProvider<SportsEntityList> = TypedBodyProvider(TypeInfo(SportsEntityList::class, type))
            return HttpResponse(response, provider)
    }

    /**
     * Search events
     * @param xDornetraApp  (optional)
     * @param xDornetraDevice  (optional)
     * @param xDornetraDeviceName  (optional)
     * @param q  (optional)
     * @param entity  (optional)
     * @return Schedule
     */
    open suspend fun searchEvents(
        xDornetraApp: kotlin.String? = null,
        xDornetraDevice: kotlin.String? = null,
        xDornetraDeviceName: kotlin.String? = null,
        q: kotlin.String? = null,
        entity: kotlin.String? = null,
    ): HttpResponse<Schedule> {

        val localVariableAuthNames = listOf<String>("cookie", "bearer")

            val localVariableBody = EmptyContent
            // Both q and entity are optional; with neither set the map stays empty and the search
            // goes out with no filters from this method.
            val localVariableQuery = mutableMapOf<String, List<String>>()
                .apply {
                    if (q != null) {
                        put("q", listOf(
                            q.toString()
                            )
                        )
                    }
                    if (entity != null) {
                        // entity is a plain String sent as given, whereas searchSports takes its
                        // kind filter as an EntityKind.
                        put("entity", listOf(
                            entity.toString()
                            )
                        )
                    }
                }
            val localVariableHeaders = mutableMapOf<String, String>()
                .apply {
                    if (xDornetraApp != null) {
                        put("X-Dornetra-App", xDornetraApp.toString())
                    }
                    if (xDornetraDevice != null) {
                        put("X-Dornetra-Device", xDornetraDevice.toString())
                    }
                    if (xDornetraDeviceName != null) {
                        put("X-Dornetra-Device-Name", xDornetraDeviceName.toString())
                    }
                }

            // Calls /sports/events yet returns the Schedule model, the same type getSchedule
            // yields for /schedule.
            val localVariableConfig = RequestConfig<Any?>(
                method = RequestMethod.GET,
                path = "/sports/events",
                headers = localVariableHeaders,
                query = localVariableQuery,
                requiresAuthentication = true
            )

            val response = request(
                localVariableConfig,
                localVariableBody,
                localVariableAuthNames
            )

            // Wrap the raw response with a body decoder for the expected type
            val type: KType? = try { typeOf<Schedule>() } catch (e: Throwable) { null }
            // Same Schedule decoding as getSchedule, with the same fallback to a class-only
            // TypeInfo if typeOf fails.
            val provider: BodyProvider<Schedule> = TypedBodyProvider(TypeInfo(Schedule::class, type))
            return HttpResponse(response, provider)
    }

    /**
     * Search sports entities
     * @param q 
     * @param xDornetraApp  (optional)
     * @param xDornetraDevice  (optional)
     * @param xDornetraDeviceName  (optional)
     * @param kind  (optional)
     * @return SearchSports200Response
     */
    open suspend fun searchSports(
        q: kotlin.String?,
        xDornetraApp: kotlin.String? = null,
        xDornetraDevice: kotlin.String? = null,
        xDornetraDeviceName: kotlin.String? = null,
        kind: EntityKind? = null,
    ): HttpResponse<SearchSports200Response> {

        val localVariableAuthNames = listOf<String>("cookie", "bearer")

            val localVariableBody = EmptyContent
            // q has no default, so callers must pass it explicitly, but a null q is still dropped
            // from the query just like the optional kind.
            val localVariableQuery = mutableMapOf<String, List<String>>()
                .apply {
                    if (q != null) {
                        put("q", listOf(
                            q.toString()
                            )
                        )
                    }
                    // The wire text comes from kind.value, not from the enum constant's own name,
                    // so what is sent depends on the value EntityKind holds for that constant.
                    if (kind != null) {
                        put("kind", listOf(
                            kind.value.toString()
                            )
                        )
                    }
                }
            val localVariableHeaders = mutableMapOf<String, String>()
                .apply {
                    if (xDornetraApp != null) {
                        put("X-Dornetra-App", xDornetraApp.toString())
                    }
                    if (xDornetraDevice != null) {
                        put("X-Dornetra-Device", xDornetraDevice.toString())
                    }
                    if (xDornetraDeviceName != null) {
                        put("X-Dornetra-Device-Name", xDornetraDeviceName.toString())
                    }
                }

            // Fixed path /sports/search; q and kind travel only as query parameters, never in the
            // path.
            val localVariableConfig = RequestConfig<Any?>(
                method = RequestMethod.GET,
                path = "/sports/search",
                headers = localVariableHeaders,
                query = localVariableQuery,
                requiresAuthentication = true
            )

            val response = request(
                localVariableConfig,
                localVariableBody,
                localVariableAuthNames
            )

            // Wrap the raw response with a body decoder for the expected type
            val type: KType? = try { typeOf<SearchSports200Response>() } catch (e: Throwable) { null }
            // SearchSports200Response is the only model type here that no other method in this
            // class returns.
            val provider: BodyProvider<SearchSports200Response> =
                TypedBodyProvider(TypeInfo(SearchSports200Response::class, type))
            // As in the other methods, the response is returned undecoded, and reading its body as
            // SearchSports200Response is left to the caller.
            return HttpResponse(response, provider)
    }
}
