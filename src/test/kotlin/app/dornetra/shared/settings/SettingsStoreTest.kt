/*
 * Tests SettingsStore on disk and in memory. The first test writes settings, language, player
 * options and recent searches through one desktop store, reads them back through a fresh store on
 * the same directory, then corrupts the file to show a fallback to defaults. The second uses a
 * settable clock to follow the sync flow: updatedAt stamping, pending rows, merging remote rows by
 * stamp, and replace.
 */
package app.dornetra.shared.settings

import app.dornetra.shared.storage.MemoryBlobStore
import app.dornetra.shared.storage.desktopSettingsStore
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.coroutines.runBlocking

class SettingsStoreTest {
    /**
     * A mutable clock, so the test can move time and also step it backwards.
     */
    private class FixedClock(var ms: Long) : Clock {
        override fun now() = Instant.fromEpochMilliseconds(ms)
    }

    @Test
    fun `a change is persisted and seen by a new store on the same dir`() = runBlocking<Unit> {
        val dir = createTempDirectory("settings").toFile()
        val store = desktopSettingsStore(dir)
        store.update { it.copy(spoilerFree = true, audioLanguage = "de") }
        store.setLanguage("fr")
        store.updatePlayer { it.copy(fit = VideoFit.Zoom, buffer = StreamBuffer.Large) }
        store.rememberSearch("Goal")
        // Trimmed and lower-cased, " goal " is the same search as "Goal", so only one entry "goal"
        // is kept.
        store.rememberSearch(" goal ")
        store.rememberSearch("x") // too short, ignored

        val reopened = desktopSettingsStore(dir)
        assertEquals(true, reopened.settings.value.spoilerFree)
        assertEquals("de", reopened.settings.value.audioLanguage)
        assertEquals("fr", reopened.language.value)
        assertEquals(VideoFit.Zoom, reopened.player.value.fit)
        assertEquals(listOf("goal"), reopened.recentSearches.value)

        // An unreadable file starts from defaults instead of failing.
        File(dir, "settings.json").writeText("{not json")
        // A fresh store on the corrupted file holds exactly the default AppSettings.
        assertEquals(AppSettings(), desktopSettingsStore(dir).settings.value)
    }

    @Test
    fun `sync pushes local edits, adopts only newer remote rows, and replace wins outright`() = runBlocking<Unit> {
        val clock = FixedClock(1_000)
        val store = SettingsStore(MemoryBlobStore(), clock)
        // pending returns null when there is nothing to push. An untouched store starts in that
        // state.
        assertNull(store.pending(), "fresh defaults count as synced")

        store.update { it.copy(kickoffAlerts = false) }
        clock.ms = 990 // clock steps back: the stamp still moves forward
        store.update { it.copy(liveAlerts = false) }
        val local = store.pending()!!
        // The stamp is 1 001 and not 990. With the clock stepped back, it still ends above the 1
        // 000 read at the first update.
        assertEquals(1_001, local.updatedAt)

        // Only a strictly newer stamp replaces local content. Equal stamps leave the local row as
        // it is.
        store.merge(AppSettings(spoilerFree = true, updatedAt = 1_001)) // same stamp, other content
        assertEquals(local, store.pending(), "a tie keeps the local row unsynced")
        // Merging back the very row that was pending clears the pending state.
        store.merge(local)
        assertNull(store.pending(), "the echoed row seals the sync flag")

        val newer = AppSettings(audioLanguage = "es", updatedAt = 5_000)
        // A remote stamp of 5 000 is above the local 1 001, so the remote row is taken whole and
        // nothing stays pending.
        store.merge(newer)
        assertEquals(newer, store.settings.value)
        assertNull(store.pending())

        store.update { it.copy(spoilerFree = true) }
        // replace(null) drops even an unsynced local edit, resetting to defaults with nothing
        // pending.
        store.replace(null)
        assertEquals(AppSettings(), store.settings.value)
        assertNull(store.pending())
    }
}
