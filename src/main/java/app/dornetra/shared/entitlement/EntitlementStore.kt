/*
 * Caches the verified claims of the token in the blob, loading lazily on first claims() call; save
 * and clear update the cache before touching the blob.
 */
package app.dornetra.shared.entitlement

import app.dornetra.shared.storage.BlobStore

/**
 * Persists the signed entitlement token in [blob].
 *
 * Always yields the *verified* [EntitlementClaims] or null. Nothing
 * synthesized, nothing "decoded best-effort".
 */
class EntitlementStore(
    private val blob: BlobStore,
    private val verifier: EntitlementVerifier = EntitlementVerifier.production,
) {
    @Volatile private var cached: EntitlementClaims? = null
    /**
     * A separate flag lets a null result be cached too, so a missing or rejected token is not
     * reread each call.
     */
    @Volatile private var loaded = false

    /** The stored verified entitlement, or null (no entitlement / tampered / unsupported). */
    fun claims(): EntitlementClaims? {
        if (!loaded) {
            cached = try {
                blob.read()?.decodeToString()?.let(verifier::verify)
            } catch (_: Exception) {
                null
            }
            loaded = true
        }
        return cached
    }

    /** Verifies and stores [token]; returns its claims on success, or null — stored nothing — when invalid. */
    fun save(token: String): EntitlementClaims? {
        // Verification happens first, so an invalid token leaves cache and blob unchanged.
        val claims = verifier.verify(token) ?: return null
        cached = claims
        loaded = true
        runCatching { blob.write(token.encodeToByteArray()) }
        return claims
    }

    fun clear() {
        cached = null
        // Marked loaded so claims() returns null even if the delete failed.
        loaded = true
        runCatching { blob.delete() }
    }
}
