package app.dornetra.shared.xtream

/**
 * Raised when a channel list cannot be produced at all, carrying a user
 * readable [title] and [message]. The causing failure stays behind as the
 * cause.
 */
class ChannelListException(
    val title: String,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause)
