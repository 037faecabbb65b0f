/*
 * Tests the desktop session store and the file helpers. The session tests cover sealing on disk,
 * surviving a new instance, and clearing. The file tests cover that a device id stays the same for
 * one file, and the read, write and delete cycle of AtomicFileBlobStore.
 */
package app.dornetra.shared.storage

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull

class SessionAndFilesTest {
    @Test
    fun `session token is sealed, survives a restart and is cleared`() {
        val dir = createTempDirectory("session").toFile()
        assertNull(desktopSessionStore(dir).token())
        desktopSessionStore(dir).save("tok-abc123-secret")
        // Each byte maps to one character, so a plain copy of the token would show up in the
        // decoded text.
        assertFalse("tok-abc123-secret" in File(dir, "session.bin").readBytes().toString(Charsets.ISO_8859_1))
        val reopened = desktopSessionStore(dir)
        assertEquals("tok-abc123-secret", reopened.token())
        reopened.clear()
        assertNull(reopened.token())
        // clear removes the token from disk too, so a new store on the same directory also reads
        // nothing.
        assertNull(desktopSessionStore(dir).token())
    }

    @Test
    fun `device id is stable per file and the blob file is replaced whole`() {
        val dir = createTempDirectory("files").toFile()
        // The parent "nested" directory does not exist yet, and writing the id does not fail on
        // it.
        val file = File(dir, "nested/device.id")
        val id = deviceId(AtomicFileBlobStore(file))
        // Two stores on the same file give the same id, so the first call stored it and the second
        // read it back.
        assertEquals(id, deviceId(AtomicFileBlobStore(file)))
        // A different file gets its own, different id.
        assertNotEquals(id, deviceId(AtomicFileBlobStore(File(dir, "other.id"))))

        val blob = AtomicFileBlobStore(File(dir, "a/b/blob.bin"))
        assertNull(blob.read())
        blob.write(byteArrayOf(1, 2, 3, 4))
        blob.write(byteArrayOf(9))
        // The second write fully replaces the first: reading returns only the one byte, with no
        // trailing bytes from the longer write.
        assertContentEquals(byteArrayOf(9), blob.read())
        // No sibling .tmp file is left after the writes.
        assertFalse(File(dir, "a/b/blob.bin.tmp").exists())
        blob.delete()
        assertNull(blob.read())
        // A path that is a directory reads as null, not as an error.
        assertNull(AtomicFileBlobStore(dir).read(), "a directory reads as nothing")
    }
}
