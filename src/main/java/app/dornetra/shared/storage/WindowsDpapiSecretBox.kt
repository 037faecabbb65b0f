/*
 * Seals and opens byte arrays with Windows DPAPI through JNA, passing the same fixed entropy both
 * ways and forbidding any user prompt.
 */
package app.dornetra.shared.storage

import com.sun.jna.platform.win32.Crypt32Util
import com.sun.jna.platform.win32.WinCrypt

class WindowsDpapiSecretBox : SecretBox {
    override fun seal(plaintext: ByteArray): ByteArray =
        Crypt32Util.cryptProtectData(plaintext, ENTROPY, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN, "Dornetra", null)

    override fun open(sealed: ByteArray): ByteArray = try {
        Crypt32Util.cryptUnprotectData(sealed, ENTROPY, WinCrypt.CRYPTPROTECT_UI_FORBIDDEN, null)
    } catch (error: Exception) {
        throw SecretBoxException("Could not decrypt", error)
    }

    private companion object {
        /**
         * Changing these bytes makes data sealed earlier impossible to open.
         */
        val ENTROPY = "app.dornetra.playlists.v1".encodeToByteArray()
    }
}
