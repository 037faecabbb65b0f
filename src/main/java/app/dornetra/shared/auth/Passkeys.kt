package app.dornetra.shared.auth

/**
 * Platform passkey operations. Options and responses are passed as JSON.
 */
interface Passkeys {
    /**
     * Creates a passkey from the given creation options and returns the
     * response as JSON.
     */
    suspend fun create(optionsJson: String): String

    /**
     * Asks for an assertion over the given request options and returns the
     * response as JSON.
     */
    suspend fun get(optionsJson: String): String
}
