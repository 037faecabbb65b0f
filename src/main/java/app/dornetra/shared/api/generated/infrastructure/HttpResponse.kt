/*
 * The typed reply of a generated call: the raw Ktor response plus a provider that decodes its body
 * as T only when body() is called, so a failed reply can still be read as text or another model.
 */
package app.dornetra.shared.api.generated.infrastructure

import io.ktor.client.call.body
import io.ktor.http.isSuccess
import io.ktor.util.reflect.TypeInfo
import io.ktor.util.reflect.typeInfo

open class HttpResponse<T>(val response: io.ktor.client.statement.HttpResponse, val provider: BodyProvider<T>) {
    /** The numeric HTTP status, for example 409. */
    val status: Int = response.status.value

    /** True for any 2xx status. */
    val success: Boolean = response.status.isSuccess()

    suspend fun body(): T = provider.body(response)
}

interface BodyProvider<T> {
    suspend fun body(response: io.ktor.client.statement.HttpResponse): T
}

/** Decodes the body with the client's content negotiation as the type described by [type]. */
class TypedBodyProvider<T>(private val type: TypeInfo) : BodyProvider<T> {
    override suspend fun body(response: io.ktor.client.statement.HttpResponse): T =
        response.body(type)
}

/** Pairs a raw response with a provider for the reply type the caller expects. */
inline fun <reified T> io.ktor.client.statement.HttpResponse.wrap(): HttpResponse<T> =
    HttpResponse(this, TypedBodyProvider(typeInfo<T>()))
