package app.dornetra.shared.storage

/** Sealing or opening a blob failed. */
class SecretBoxException(message: String, cause: Throwable? = null) : Exception(message, cause)
