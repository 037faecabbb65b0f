package app.dornetra.shared.storage

/** Something that seals bytes into ciphertext and back. */
interface SecretBox {
    /** Encrypt [plaintext]; the result must be openable with [open]. */
    fun seal(plaintext: ByteArray): ByteArray

    /** Reverse [seal]. [SessionStore] treats any exception as "this blob is unreadable". */
    fun open(sealed: ByteArray): ByteArray
}
