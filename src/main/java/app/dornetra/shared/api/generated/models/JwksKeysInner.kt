/*
 * Models one JSON Web Key entry for an Ed25519 signing key, decoded with kotlinx.serialization.
 * Each enum admits a single value, so under default Json settings any other kty, crv, alg or use
 * fails to decode.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * alg and use may be absent and then default to null.
 */
@Serializable
data class JwksKeysInner(
    @SerialName(value = "kty") val kty: Kty,
    @SerialName(value = "crv") val crv: Crv,
    @SerialName(value = "x") val x: String,
    @SerialName(value = "kid") val kid: String,
    @SerialName(value = "alg") val alg: Alg? = null,
    @SerialName(value = "use") val use: Use? = null
) {
    /**
     * Values: OKP
     */
    @Serializable
    enum class Kty(val value: kotlin.String) {
        /**
         * JSON is matched against the SerialName, not the constant name.
         */
        @SerialName(value = "OKP")
        OKP("OKP")
    }

    /**
     * Values: Ed25519
     */
    @Serializable
    enum class Crv(val value: kotlin.String) {
        @SerialName(value = "Ed25519")
        ED25519("Ed25519")
    }

    /**
     * Values: EdDSA
     */
    @Serializable
    enum class Alg(val value: kotlin.String) {
        @SerialName(value = "EdDSA")
        ED_DSA("EdDSA")
    }

    /**
     * Values: sig
     */
    @Serializable
    enum class Use(val value: kotlin.String) {
        @SerialName(value = "sig")
        SIG("sig")
    }

}
