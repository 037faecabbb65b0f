/*
 * Builds the desktop app's persistent stores, each backed by its own file in one data directory.
 * desktopDataDir picks that directory from an override variable or the operating system's
 * convention. The playlist and session stores also get a secret box: data protection on Windows,
 * and a key file beside the data elsewhere.
 */
package app.dornetra.shared.storage

import app.dornetra.shared.crash.CrashQueue
import app.dornetra.shared.entitlement.EntitlementStore
import app.dornetra.shared.match.ChannelChoices
import app.dornetra.shared.settings.SettingsStore
import app.dornetra.shared.vod.WatchProgress
import java.io.File

/**
 * Computed once; any os.name starting with Windows, in any case, counts.
 */
private val isWindows: Boolean = System.getProperty("os.name").startsWith("Windows", ignoreCase = true)

fun desktopPlaylistStore(dataDir: File = desktopDataDir()): PlaylistStore {
    // The factories without this rely on AtomicFileBlobStore.write, which creates missing parent
    // directories itself.
    dataDir.mkdirs()
    return PlaylistStore(
        blob = AtomicFileBlobStore(File(dataDir, "playlists.bin")),
        box = desktopSecretBox(dataDir),
    )
}

fun desktopSessionStore(dataDir: File = desktopDataDir()): SessionStore {
    dataDir.mkdirs()
    return SessionStore(
        blob = AtomicFileBlobStore(File(dataDir, "session.bin")),
        box = desktopSecretBox(dataDir),
    )
}

fun desktopSettingsStore(dataDir: File = desktopDataDir()) =
    SettingsStore(AtomicFileBlobStore(File(dataDir, "settings.json")))

fun desktopChannelChoices(dataDir: File = desktopDataDir()) =
    ChannelChoices(AtomicFileBlobStore(File(dataDir, "channels.json")))

fun desktopCrashQueue(dataDir: File = desktopDataDir()) =
    CrashQueue(AtomicFileBlobStore(File(dataDir, "crash-reports.json")))

fun desktopEntitlementStore(dataDir: File = desktopDataDir()) =
    EntitlementStore(AtomicFileBlobStore(File(dataDir, "entitlement.jwt")))

private fun desktopSecretBox(dataDir: File): SecretBox =
    if (isWindows) {
        WindowsDpapiSecretBox()
    } else {
        KeyFileSecretBox(File(dataDir, "device.key"))
    }

fun desktopDataDir(): File {
    // A blank DORNETRA_DATA_DIR is ignored, as if unset.
    System.getenv("DORNETRA_DATA_DIR")?.takeIf { it.isNotBlank() }?.let { return File(it) }
    val home = System.getProperty("user.home")
    return when {
        isWindows ->
            File(System.getenv("APPDATA") ?: "$home\\AppData\\Roaming", "Dornetra")
        System.getProperty("os.name").startsWith("Mac", true) ->
            File(home, "Library/Application Support/Dornetra")
        // Any other system takes the XDG branch, e.g. $home/.local/share/dornetra when
        // XDG_DATA_HOME is unset or blank.
        else ->
            File(System.getenv("XDG_DATA_HOME")?.takeIf { it.isNotBlank() } ?: "$home/.local/share", "dornetra")
    }
}

fun desktopWatchProgress(dataDir: File = desktopDataDir()) =
    WatchProgress(AtomicFileBlobStore(File(dataDir, "watch-progress.json")))
