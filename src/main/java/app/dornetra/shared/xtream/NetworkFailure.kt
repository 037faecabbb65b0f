/*
 * Classifies a throwable into one of six network failure kinds by reading its cause chain layer by
 * layer, matching class simple names and lowercased messages; the first rule that matches decides.
 */
package app.dornetra.shared.xtream

import app.dornetra.shared.i18n.Message
import app.dornetra.shared.i18n.Messages

/**
 * What is actually wrong when a provider cannot be reached.
 */
enum class NetworkFailure(private val key: Message) {
    HostNotFound(Message.NET_HOST_NOT_FOUND),
    Refused(Message.NET_REFUSED),
    Timeout(Message.NET_TIMEOUT),
    Tls(Message.NET_TLS),
    Closed(Message.NET_CLOSED),
    Other(Message.NET_OTHER);

    /**
     * Looked up on every read rather than stored.
     */
    val message: String get() = Messages.text(key)

    companion object {
        /** Walks up to eight levels of the cause chain and reads the layer, not the wrapper. */
        fun of(error: Throwable): NetworkFailure {
            var cause: Throwable? = error
            var depth = 0
            // The post-increment counts each pass, so at most eight layers are read even if the
            // chain loops.
            while (cause != null && depth++ < 8) {
                val type = cause::class.simpleName.orEmpty()
                val text = cause.message.orEmpty().lowercase()
                when {
                    type == "UnknownHostException" || "unable to resolve host" in text -> return HostNotFound
                    // && binds tighter than ||, so any "refused" text wins; a ConnectException
                    // saying "connect timed out" skips this and lands on Timeout.
                    type == "ConnectException" && "timed out" !in text && "unreachable" !in text || "refused" in text -> return Refused
                    "Timeout" in type || "timed out" in text || "timeout" in text -> return Timeout
                    type.startsWith("SSL") || "certificate" in text || "handshake" in text -> return Tls
                    type == "EOFException" || "unexpected end of stream" in text || "connection reset" in text -> return Closed
                }
                cause = cause.cause
            }
            return Other
        }
    }
}
