/*
 * Checks a three-part compact JWS entitlement token. The header picks a pinned key by its kid, the
 * Ed25519 signature is checked over the first two parts, and only then are the claims decoded into
 * EntitlementClaims. An unknown key, another algorithm, a bad signature or malformed input each
 * yield null instead of throwing.
 */
package app.dornetra.shared.entitlement

import app.dornetra.shared.api.Plan
import kotlin.io.encoding.Base64
import kotlin.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * On-device Ed25519 verification of entitlement JWTs. The public keys are pinned in the
 * app binary; the caller passes the JWS string.
 */
class EntitlementVerifier(private val keys: Map<String, ByteArray>) {

    fun verify(token: String): EntitlementClaims? {
        val parts = token.split('.')
        if (parts.size != 3) return null
        return try {
            val header = json.decodeFromString(Header.serializer(),
                base64Url.decode(parts[0]).decodeToString())
            if (header.alg != "EdDSA") return null
            // An unknown kid returns null before any signature check runs.
            val publicKey = keys[header.kid] ?: return null
            val signature = base64Url.decode(parts[2])
            // The signature covers the header and payload text exactly as received, so they are
            // not re-encoded from the decoded objects.
            val signingInput = "${parts[0]}.${parts[1]}".encodeToByteArray()
            if (!ed25519Verify(publicKey, signingInput, signature)) return null

            // Claims are parsed only after the signature passes.
            val claims = json.decodeFromString(Claims.serializer(),
                base64Url.decode(parts[1]).decodeToString())
            EntitlementClaims(
                account = claims.sub,
                device = claims.device,
                plan = if (claims.plan == "pro") Plan.Pro else Plan.Free,
                issuedAt = Instant.fromEpochSeconds(claims.iat),
                expiresAt = Instant.fromEpochSeconds(claims.exp),
            )
        } catch (e: IllegalArgumentException) {
            // Malformed base64 or JSON (SerializationException is an IllegalArgumentException).
            null
        }
    }

    @Serializable private class Header(val alg: String, val kid: String = "")
    @Serializable private class Claims(
        val sub: String, val device: String, val plan: String, val iat: Long, val exp: Long,
    )

    companion object {
        /**
         * Extra header or claim fields are skipped rather than failing decoding.
         */
        private val json = Json { ignoreUnknownKeys = true }

        /**
         * Trailing padding may be present or left out.
         */
        private val base64Url = Base64.UrlSafe.withPadding(Base64.PaddingOption.ABSENT_OPTIONAL)

        // Release verification key: base64url of the 32-byte Ed25519 raw public key.
        val production = EntitlementVerifier(
            mapOf(
                "prod-2026-10-05" to base64Url.decode("g72i6UMIje6kH1p5yGbK6NROJiaA89CFGB-Qx6BAQIc"),
            )
        )
    }
}
