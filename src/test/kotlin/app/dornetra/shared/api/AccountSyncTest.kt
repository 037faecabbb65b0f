package app.dornetra.shared.api

import app.dornetra.shared.storage.desktopPlaylistStore
import app.dornetra.shared.storage.desktopSettingsStore
import app.dornetra.shared.storage.desktopWatchProgress
import app.dornetra.shared.sync.AccountSync
import app.dornetra.shared.sync.LibraryDoc
import app.dornetra.shared.vod.VodKind
import app.dornetra.shared.vod.WatchEntry
import app.dornetra.shared.xtream.XtreamCredentials
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.*
import kotlin.time.Duration.Companion.minutes

class AccountSyncTest {
    private fun device() = Files.createTempDirectory("sync").toFile()
    /**
     * The playlist, settings and watch stores are all rooted in the same directory, so one
     * directory stands for one device.
     */
    private fun sync(api: DornetraApi, dir: java.io.File) =
        AccountSync(api, desktopPlaylistStore(dir), desktopSettingsStore(dir), listOf(desktopWatchProgress(dir)))

    @Test
    fun twoDevicesShareTheirPlaylistsSettingsAndWatchHistory() = runBlocking<Unit> {
        AccountStand(FakeDornetraApi(Plan.Pro)).use { s ->
            val laptop = device()
            val store = desktopPlaylistStore(laptop)
            // This saves 55 playlists with passwords p0 to p54, which is more than one page, so
            // the last one can be checked after the pull.
            repeat(55) { store.save(XtreamCredentials("http://tv$it.example", "u", "p$it"), "TV $it", null, null) }
            desktopSettingsStore(laptop).update { it.copy(spoilerFree = true) }
            desktopWatchProgress(laptop).record(WatchEntry("p", VodKind.Movie, "42", "mp4", "Heat"), 10.minutes, 100.minutes, null)
            val pushed = sync(s.signedIn("laptop"), laptop).sync()
            assertEquals(55 to 0, pushed.pushed to pushed.rejected.size)

            val tv = device()
            val pulled = sync(s.client("tv"), tv).sync()
            assertEquals(55 to 0, pulled.pulled to pulled.pushed) // two pages of 50
            // The last pulled playlist has password p54, which shows the pull keeps the pushed
            // order.
            assertEquals("p54", desktopPlaylistStore(tv).playlists().last().password)
            assertTrue(desktopSettingsStore(tv).settings.value.spoilerFree)
            assertEquals(10.minutes.inWholeMilliseconds, desktopWatchProgress(tv).entry("p", VodKind.Movie, "42")?.positionMs)
            // A second sync with nothing changed on either side pulls nothing.
            assertEquals(0, sync(s.client("tv"), tv).sync().pulled)
        }
    }

    @Test
    fun aServerWithoutLibrarySyncIsSkippedAndPlanLimitsReject() = runBlocking<Unit> {
        // Every call goes to the fake except putLibrary, which fails with 404, yet the playlist
        // push is still expected to go through.
        val noLibrary = object : DornetraApi by FakeDornetraApi() {
            override suspend fun putLibrary(doc: LibraryDoc): LibraryDoc = throw ApiException(404, "not_found", "No library.")
        }
        AccountStand(noLibrary).use { s ->
            val dir = device()
            val store = desktopPlaylistStore(dir)
            store.saveM3u("http://a.example/1.m3u", "One", null, null)
            store.saveM3u("http://a.example/2.m3u", "Two", null, null)
            desktopWatchProgress(dir).record(WatchEntry("p", VodKind.Movie, "1", "mp4", "Up"), 10.minutes, 100.minutes, null)
            val outcome = sync(s.signedIn(), dir).sync()
            assertEquals(1 to 1, outcome.pushed to outcome.rejected.size) // a Free account keeps one playlist
        }
    }
}
