/*
 * Keeps the session token sealed in a blob store and caches it in memory after the first read.
 * token() loads it lazily once, while save and clear update the cache before touching storage.
 */
package app.dornetra.shared.storage

/**
 * The authenticated session, sealed with a [SecretBox]. The token is read once
 * and kept in memory; a blob that's missing, failed to decrypt, or came out empty
 * means "signed out".
 */
class SessionStore(
    private val blob: BlobStore,
    private val box: SecretBox,
) {
    @Volatile private var cached: String? = null
    @Volatile private var loaded = false

    /**
     * The token (sealed → decrypted → UTF-8), or null when signed out.
     * Read once and remembered: after the first read the token is already in memory.
     */
    @Synchronized
    fun token(): String? {
        if (!loaded) {
            cached = try {
                // A missing blob, an exception while opening, or an empty decoded string all yield
                // null.
                blob.read()?.let { box.open(it).decodeToString() }?.takeIf { it.isNotEmpty() }
            } catch (_: Exception) {
                null
            }
            loaded = true
        }
        return cached
    }

    /** Encrypt and persist the token. */
    @Synchronized
    fun save(token: String) {
        cached = token
        // Marking the cache loaded stops a later token() call from rereading storage.
        loaded = true
        blob.write(box.seal(token.encodeToByteArray()))
    }

    /** Forget the token in memory and in storage. */
    @Synchronized
    fun clear() {
        cached = null
        loaded = true
        blob.delete()
    }
}
