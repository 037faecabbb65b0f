package app.dornetra.shared.auth

/**
 * A passkey could not be used on this device.
 */
class PasskeyUnavailableException(message: String, cause: Throwable? = null) :
    Exception(message, cause)
