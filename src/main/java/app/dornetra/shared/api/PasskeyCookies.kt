/*
 * Filters cookies only as they are stored, and delegates storage and lookup to a wrapped store.
 */
package app.dornetra.shared.api

import io.ktor.client.plugins.cookies.AcceptAllCookiesStorage
import io.ktor.client.plugins.cookies.CookiesStorage
import io.ktor.http.Cookie
import io.ktor.http.Url

/**
 * Cookie storage that keeps only cookies whose name contains "passkey"
 * and drops all others.
 */
internal class PasskeyCookies(
    private val all: CookiesStorage = AcceptAllCookiesStorage(),
) : CookiesStorage {
    override suspend fun addCookie(requestUrl: Url, cookie: Cookie) {
        // The name match ignores case, so PasskeySession is kept; any other cookie is dropped
        // silently.
        if (cookie.name.lowercase().contains("passkey")) all.addCookie(requestUrl, cookie)
    }

    /**
     * Lookups are not filtered; they return whatever the wrapped store holds.
     */
    override suspend fun get(requestUrl: Url): List<Cookie> = all.get(requestUrl)

    override fun close() = all.close()
}
