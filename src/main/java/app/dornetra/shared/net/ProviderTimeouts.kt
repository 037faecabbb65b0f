/*
 * Sets per-request limits through Ktor's timeout block. providerTimeouts sets only the socket
 * limit and leaves the whole-request limit at the client's setting.
 */
package app.dornetra.shared.net

import io.ktor.client.plugins.timeout
import io.ktor.client.request.HttpRequestBuilder

/**
 * Timeouts for provider requests: a 30s ceiling on idle silence between packets.
 */
fun HttpRequestBuilder.providerTimeouts() {
    timeout {
        socketTimeoutMillis = 30_000
    }
}

/**
 * Timeouts for the bulk guide GETs, whose bodies can take long to stream: no cap on the
 * whole request, and the same 30s ceiling on idle silence between packets.
 */
fun HttpRequestBuilder.guideTimeouts() {
    timeout {
        // Long.MAX_VALUE here means the whole request has no time limit.
        requestTimeoutMillis = Long.MAX_VALUE
        socketTimeoutMillis = 30_000
    }
}
