/*
 * Accepts a signed update feed only if its manifest string verifies against at least one
 * configured Ed25519 key and the decoded manifest passes isWellFormed. Every failure, whether bad
 * JSON, bad base64, no matching key or bad fields, collapses to null. production is the single-key
 * instance.
 */
package app.dornetra.shared.update

import app.dornetra.shared.entitlement.ed25519Verify
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlin.io.encoding.Base64

/**
 * A verified manifest guarantees: [version] parses as a [Version],
 * size is positive, sha256 is lowercase hex, and url starts with
 * `https://`. A manifest that fails those checks is treated as if it
 * were never published (null, same as a forged signature).
 */
public class UpdateFeedVerifier public constructor(
    private val publicKeys: List<ByteArray>,
) {
    /**
     * Parse, verify, and return the manifest inside [feed], or null for
     * anything that is not a signed, schema-valid manifest. A forged or
     * corrupt feed looks identical to "no release published yet."
     */
    public fun verify(feed: String): UpdateManifest? {
        // Base64 decoding throws IllegalArgumentException, and kotlinx serialization errors
        // subclass it, so all parse failures fall through to null.
        return try {
            val signed = json.decodeFromString<SignedFeed>(feed)
            val message = signed.manifest.encodeToByteArray()
            val signature = base64Url.decode(signed.signature)
            // The signature covers the manifest's raw string bytes before decoding, so JSON
            // re-encoding cannot alter what was signed. An empty key list rejects every feed.
            if (publicKeys.none { ed25519Verify(it, message, signature) }) return null
            val manifest = json.decodeFromString<UpdateManifest>(signed.manifest)
            if (!isWellFormed(manifest)) return null
            manifest
        } catch (_: IllegalArgumentException) {
            // Malformed JSON, base64 or missing fields: treated as if no
            // release were published.
            null
        }
    }

    /**
     * All four checks must pass, and size must be strictly positive, so 0 fails.
     */
    private fun isWellFormed(manifest: UpdateManifest): Boolean {
        return Version.parse(manifest.version) != null &&
            manifest.size > 0 &&
            sha256Hex.matches(manifest.sha256) &&
            manifest.url.startsWith("https://")
    }

    @Serializable
    private class SignedFeed(
        val manifest: String,
        val signature: String,
    )

    public companion object {
        private val json = Json { ignoreUnknownKeys = true }
        /**
         * The decoder accepts the URL-safe alphabet with or without trailing '=' padding.
         */
        private val base64Url = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)
        /**
         * The anchors plus the exact count require exactly 64 lowercase hex characters, so
         * uppercase hex fails.
         */
        private val sha256Hex = Regex("^[0-9a-f]{64}$")

        /** The key compiled into the app. */
        public val production: UpdateFeedVerifier =
            UpdateFeedVerifier(
                listOf(base64Url.decode("cDn6T2cqERvQ2WYXzALvieQ5dQ04iI45HC3E2PByAUQ")),
            )
    }
}
