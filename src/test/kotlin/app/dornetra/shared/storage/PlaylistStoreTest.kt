/*
 * Tests PlaylistStore and KeyFileSecretBox. Playlists are saved, edited and replaced, then read
 * back by a new store. Raw file bytes are scanned to confirm that no password or name appears in
 * plain form. One test hides the key file for a while and checks that a later save does not lose
 * the earlier playlist. Another follows the sync cycle of pending, markPushed and merge with a
 * cursor. The last shows that altered or wrongly keyed sealed data is refused, and that the stores
 * then read as empty.
 */
package app.dornetra.shared.storage

import app.dornetra.shared.xtream.XtreamCredentials
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking

class PlaylistStoreTest {
    /**
     * The password strings in these credentials are later searched for in the raw files, as a
     * check that they are sealed.
     */
    private val creds = XtreamCredentials("http://tv.example:8080", "fan", "s3cretPassw0rd")

    @Test
    fun `playlists are saved sealed on disk and read back by a new store`() = runBlocking<Unit> {
        val dir = createTempDirectory("playlists").toFile()
        val store = desktopPlaylistStore(dir)
        // A null name becomes "My playlist", and the guide URL is trimmed of surrounding spaces.
        val x = store.save(creds, name = null, replacing = null, epgUrl = " http://epg.example/x.xml ")
        Thread.sleep(2) // added a moment apart, so createdAt orders them
        // The M3U address is trimmed and stored as the server, and the row is flagged isM3u.
        val m = store.saveM3u("  http://list.example/a.m3u  ", "Sports", null, null)
        assertEquals("My playlist", x.name)
        assertEquals("http://epg.example/x.xml", x.epgUrl)
        assertEquals("http://list.example/a.m3u", m.server)
        assertTrue(m.isM3u)

        store.rename(x.id, "Home")
        store.setUserAgent(x.id, "  VLC/3.0  ")
        // The offset is capped: 9 999 minutes is stored as 720.
        assertEquals(720, store.setGuideOffset(x.id, 9_999)!!.guideOffsetMinutes)
        // Replacing keeps name, place, user agent and offset; a blank epg clears it.
        val replaced = store.save(creds.copy(password = "n3wPassw0rd"), null, replacing = x.id, epgUrl = "")
        // The replaced playlist keeps its place and its "Home" name ahead of "Sports", because
        // both lists are ordered by createdAt.
        assertEquals(listOf("Home", "Sports"), store.playlists().map { it.name })
        assertEquals("VLC/3.0", replaced.userAgent)
        assertEquals(720, replaced.guideOffsetMinutes)
        assertNull(replaced.epgUrl)

        store.remove(m.id)
        // After removal, edits to that id return null instead of creating a row.
        assertNull(store.rename(m.id, "gone"), "a removed playlist can't be edited")

        // ISO_8859_1 maps every byte to one character, so any plain-text copy of a string in any
        // file in the directory would appear in this joined text.
        val onDisk = dir.listFiles()!!.joinToString("") { it.readBytes().toString(Charsets.ISO_8859_1) }
        assertFalse("n3wPassw0rd" in onDisk || "s3cretPassw0rd" in onDisk || "Home" in onDisk)
        // single() also proves the M3U playlist is gone after reopening. The new password and name
        // come back once the data is unsealed.
        val again = desktopPlaylistStore(dir).playlists().single()
        assertEquals("Home" to "n3wPassw0rd", again.name to again.password)
        assertEquals("VLC/3.0", again.userAgent)
    }

    @Test
    fun `a document that could not be opened once is read again before the next save`() = runBlocking<Unit> {
        val dir = createTempDirectory("playlists").toFile()
        // The first store writes both the sealed playlist file and device.key into the directory.
        desktopPlaylistStore(dir).save(creds, "Home", null, null)
        val key = File(dir, "device.key")
        val aside = File(dir, "device.key.aside")
        key.renameTo(aside) // the key can't be read for a moment
        val store = desktopPlaylistStore(dir)
        // With the key missing, the new store reads no playlists instead of failing.
        assertEquals(emptyList(), store.playlists())
        aside.renameTo(key)
        Thread.sleep(2)
        store.saveM3u("http://list.example/a.m3u", "Sports", null, null)
        // A fresh store finds both playlists. The store that once read nothing therefore read the
        // document again before saving, rather than overwriting it with "Sports" alone.
        assertEquals(listOf("Home", "Sports"), desktopPlaylistStore(dir).playlists().map { it.name })
    }

    @Test
    fun `sync pushes pending rows, records the server answer and merges pulls`() = runBlocking<Unit> {
        // The clock object reads this variable, so assigning it moves the store's time.
        var now = 1_000L
        val store = PlaylistStore(MemoryBlobStore(), KeyFileSecretBox(File(createTempDirectory().toFile(), "k")),
            clock = object : Clock { override fun now() = Instant.fromEpochMilliseconds(now) })
        val a = store.save(creds, "A", null, null)
        val b = store.save(creds, "B", null, null)
        val c = store.save(creds, "C", null, null)
        // All three new rows are pending. This list is the snapshot handed to markPushed later.
        val sent = store.pending()
        assertEquals(3, sent.size)

        now = 2_000
        store.rename(c.id, "C2") // edited while the push is in flight
        // markPushed settles each row on what happened to it: A is replaced by the server's stored
        // copy, and B is rejected. C was renamed after the snapshot was taken.
        store.markPushed(sent, stored = listOf(a.copy(name = "A (server)")), rejected = setOf(b.id))
        // B stays pending and C stays pending because of its newer edit. Only A, answered by the
        // server, has left the list.
        assertEquals(listOf(b.id, c.id), store.pending().map { it.id })
        val rows = store.playlists().associateBy { it.id }
        assertEquals("A (server)", rows.getValue(a.id).name)
        // A rejected row is kept but marked locked.
        assertTrue(rows.getValue(b.id).locked)
        assertEquals("C2", rows.getValue(c.id).name)

        val newRow = StoredPlaylist("r1", "Remote", "http://r", "u", "p", 1, 1)
        // The copy of C stamped 1 500 is older than the rename at 2 000, so it is ignored. The
        // unknown row r1 is added.
        store.merge(listOf(rows.getValue(c.id).copy(name = "stale", updatedAt = 1_500), newRow), cursor = "cur-1")
        // A row stamped 9 000 beats the local A, so its name is taken.
        store.merge(listOf(a.copy(name = "A newer", updatedAt = 9_000)), cursor = null)
        assertEquals("cur-1", store.syncCursor(), "a null cursor keeps the stored one")
        val names = store.playlists().associate { it.id to it.name }
        assertEquals("C2", names[c.id])
        assertEquals("A newer", names[a.id])
        assertEquals("Remote", names["r1"])
        // Rows adopted through merge are not pending, and the merges did not change which local
        // rows await a push.
        assertEquals(listOf(b.id, c.id), store.pending().map { it.id })
    }

    @Test
    fun `a tampered or unreadable sealed value is refused`() = runBlocking<Unit> {
        val dir = createTempDirectory("box").toFile()
        val box = KeyFileSecretBox(File(dir, "device.key"))
        val sealed = box.seal("hello".encodeToByteArray())
        assertEquals("hello", box.open(sealed).decodeToString())

        // Changing the last byte of the sealed value makes open throw.
        val flipped = sealed.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        assertFailsWith<SecretBoxException> { box.open(flipped) }
        // A sealed value with a different leading byte is refused as well.
        assertFailsWith<SecretBoxException> { box.open(byteArrayOf(9) + sealed.copyOfRange(1, sealed.size)) }
        // A box on another key file cannot open a value sealed with this one.
        assertFailsWith<SecretBoxException> { KeyFileSecretBox(File(dir, "other.key")).open(sealed) }
        // The key file is overwritten with five bytes, and the same box then refuses the value it
        // sealed.
        File(dir, "device.key").writeBytes(ByteArray(5))
        assertFailsWith<SecretBoxException> { box.open(sealed) }

        // The stores treat an unreadable file as empty / signed out rather than crashing.
        val pdir = createTempDirectory("p").toFile()
        desktopPlaylistStore(pdir).save(creds, "A", null, null)
        // Changing one byte inside the sealed playlist file makes the next store read an empty
        // list.
        File(pdir, "playlists.bin").apply { writeBytes(readBytes().also { it[20] = (it[20] + 1).toByte() }) }
        assertEquals(emptyList(), desktopPlaylistStore(pdir).playlists())
        desktopSessionStore(pdir).save("tok")
        File(pdir, "device.key").delete()
        // Without the key file, a stored session token reads as null, as if signed out.
        assertNull(desktopSessionStore(pdir).token())
    }
}
