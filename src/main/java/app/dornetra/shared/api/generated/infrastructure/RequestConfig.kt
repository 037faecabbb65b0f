/*
 * Everything one generated call needs to build its request apart from the body: the verb, the
 * path below the base URL (placeholders already filled in), the headers and the query.
 */
package app.dornetra.shared.api.generated.infrastructure

/**
 * T only marks the call's type (the callers use Any? or the reply type); the body travels beside
 * the config. Query values may be single values, sent via toString, or lists, sent as one repeated
 * parameter per element; null values are left out.
 */
class RequestConfig<T>(
    val method: RequestMethod,
    val path: String,
    val headers: MutableMap<String, String> = mutableMapOf(),
    val query: Map<String, Any?> = mapOf(),
    val requiresAuthentication: Boolean,
)
