package app.dornetra.shared.xtream

import app.dornetra.shared.i18n.Message
import app.dornetra.shared.i18n.Messages
import io.ktor.client.HttpClient
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.delay

/** A loaded channel list and — when the server had to be reached under an
 *  adjusted address — the credentials that actually carry it. */
class ChannelList(
    val streams: List<XtreamLiveStream>,
    val movedTo: XtreamCredentials? = null,
)

/**
 * Loads a channel list from an Xtream server, absorbing two routine problems
 * right after typing a server address: transient failures and a mistyped
 * scheme.
 */
suspend fun loadChannelList(
    http: HttpClient,
    credentials: XtreamCredentials,
    retryAfter: Duration = 2.seconds,
): ChannelList {
    val client = XtreamClient(http, credentials)

    // When the list fails, authentication decides: a working login earns a
    // single retry after [retryAfter], a rejected login or inactive account is
    // final, and any other failure trips the protocol fallback below.
    val listError = try {
        return ChannelList(client.liveStreams())
    } catch (error: XtreamException) {
        error
    }

    val authError = try {
        client.authenticate()
        null
    } catch (error: XtreamException) {
        error
    }
    if (authError != null) {
        if (authError is XtreamException.InvalidLogin) {
            throw ChannelListException(TITLE, Messages.text(Message.LOGIN_REJECTED), authError)
        }
        if (authError is XtreamException.AccountNotActive) {
            throw ChannelListException(
                TITLE,
                Messages.text(Message.ACCOUNT_NOT_ACTIVE, authError.status.name.lowercase()),
                authError,
            )
        }
        // Retry under the other scheme before reporting the address as failed.
        val scheme = if (credentials.server.startsWith("https://", ignoreCase = true)) "http://" else "https://"
        val moved = XtreamCredentials(scheme + credentials.server.substringAfter("://"), credentials.username, credentials.password)
        val movedClient = XtreamClient(http, moved)
        val movedAuth = try {
            movedClient.authenticate()
            null
        } catch (error: XtreamException) {
            error
        }
        if (movedAuth != null) {
            // Prefer the fallback's error when it is an actual answer and the
            // first attempt was only a network error.
            val shown = if (authError is XtreamException.Network && movedAuth !is XtreamException.Network) movedAuth else authError
            throw ChannelListException(TITLE, addressFailed(shown), listError)
        }
        return try {
            ChannelList(movedClient.liveStreams(), moved)
        } catch (error: XtreamException) {
            throw ChannelListException(TITLE, channelsRefused(error), error)
        }
    }

    delay(retryAfter)
    return try {
        ChannelList(client.liveStreams())
    } catch (error: XtreamException) {
        throw ChannelListException(TITLE, channelsRefused(error), error)
    }
}

private val TITLE get() = Messages.text(Message.CHANNELS_LOAD_TITLE)

private fun channelsRefused(error: XtreamException): String = when (error) {
    is XtreamException.Http -> Messages.text(Message.CHANNELS_REFUSED, error.code)
    is XtreamException.Malformed -> Messages.text(Message.CHANNELS_UNREADABLE)
    else -> Messages.text(Message.CHANNELS_MISSING, error.message.orEmpty())
}

// Explains why the server could not be reached under either scheme.
private fun addressFailed(authError: XtreamException): String = when {
    authError is XtreamException.Http && authError.code == 404 -> Messages.text(Message.SERVER_MOVED)
    authError is XtreamException.Http -> Messages.text(Message.PROVIDER_SERVER_PROBLEM, authError.code)
    authError is XtreamException.Malformed -> Messages.text(Message.NOT_A_PROVIDER)
    else -> authError.message ?: Messages.text(Message.PROVIDER_NOT_REACHED)
}
