/*
 * Checks Ed25519 signatures against a raw 32-byte key by wrapping it in an SPKI header so the JDK
 * KeyFactory can build a PublicKey.
 */
package app.dornetra.shared.entitlement

import java.security.KeyFactory
import java.security.Signature
import java.security.SignatureException
import java.security.spec.X509EncodedKeySpec

/// DER SubjectPublicKeyInfo prefix for an Ed25519 key: a raw 32-byte
/// public key becomes a `java.security.PublicKey` by prepending this 12-byte header.
private val SPKI_PREFIX = byteArrayOf(
    0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00,
)

/**
 * Verifies [signature] over [message] with the raw 32-byte Ed25519 [publicKey]
 * using the JDK `KeyFactory`/`Signature` "Ed25519". A key or signature of the
 * wrong length, or a signature that fails to verify, yields `false`.
 */
fun ed25519Verify(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean {
    // Length checks come before key building, so a wrongly sized key never reaches generatePublic.
    if (publicKey.size != 32 || signature.size != 64) return false
    val key = KeyFactory.getInstance("Ed25519")
        .generatePublic(X509EncodedKeySpec(SPKI_PREFIX + publicKey))
    // Only SignatureException becomes false; errors from getInstance or generatePublic above
    // propagate to the caller.
    return try {
        Signature.getInstance("Ed25519").apply {
            initVerify(key)
            update(message)
        }.verify(signature)
    } catch (_: SignatureException) {
        false
    }
}
