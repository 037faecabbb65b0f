/*
 * Seals and opens byte arrays with AES-256-GCM, framing each result as one version byte, a 12-byte
 * random IV, then ciphertext and 16-byte tag. seal creates the 32-byte key file on first use. open
 * only reads that key and throws SecretBoxException when the format, key or tag is wrong.
 */
package app.dornetra.shared.storage

import java.io.File
import java.nio.file.AccessDeniedException
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Seals data with AES-GCM under a random key kept in [keyFile].
 * Anyone who can read this key can read the sealed data, so the
 * barrier is the user account that owns the file.
 */
class KeyFileSecretBox(private val keyFile: File) : SecretBox {
    private val random = SecureRandom()

    override fun seal(plaintext: ByteArray): ByteArray {
        // A fresh IV for each seal, since GCM must not reuse an IV under one key.
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key(create = true), "AES"), GCMParameterSpec(128, iv))
        // E.g. a 10-byte plaintext seals to 1 + 12 + 10 + 16 = 39 bytes.
        return byteArrayOf(VERSION) + iv + cipher.doFinal(plaintext)
    }

    override fun open(sealed: ByteArray): ByteArray {
        // 13 bytes is the smallest header; shorter or unversioned input fails before the key is
        // read.
        if (sealed.size < 1 + 12 || sealed[0] != VERSION) throw SecretBoxException("Unknown format")
        val key = key(create = false) ?: throw SecretBoxException("Key not found")
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                Cipher.DECRYPT_MODE,
                SecretKeySpec(key, "AES"),
                GCMParameterSpec(128, sealed, 1, 12),
            )
            // Ciphertext and tag start at offset 13; doFinal throws when the tag does not verify.
            return cipher.doFinal(sealed, 13, sealed.size - 1 - 12)
        } catch (e: Exception) {
            throw SecretBoxException("Could not decrypt", e)
        }
    }

    private fun key(create: Boolean): ByteArray? {
        if (keyFile.isFile) {
            val key = keyFile.readBytes()
            if (key.size == 32) return key
            // Opening never replaces the key; a wrong-sized file is reported as damaged.
            if (!create) throw SecretBoxException("Key file is damaged")
            // When sealing, a damaged key is replaced by a new one.
            keyFile.delete()
        }
        // open receives null here when there is no key file.
        if (!create) return null

        val key = ByteArray(32).also(random::nextBytes)
        keyFile.parentFile?.mkdirs()
        val path = keyFile.toPath()
        try {
            // The owner-only mode is set at creation, not applied afterwards.
            Files.createFile(
                path,
                PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")),
            )
        } catch (_: UnsupportedOperationException) {
            // File systems without POSIX permissions.
            Files.createFile(path)
        } catch (e: AccessDeniedException) {
            throw SecretBoxException("Can't create key file", e)
        }
        Files.write(path, key)
        return key
    }

    private companion object {
        /**
         * Written as the first byte of every sealed blob; open rejects any other value.
         */
        const val VERSION: Byte = 1
    }
}
