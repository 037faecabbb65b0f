/*
 * Replaces each registered secret case-insensitively, then runs fixed regex passes that swap URLs,
 * emails, credentials, IPs, host:port pairs and home-directory names for placeholders. addSecrets
 * publishes snapshot lists that scrub reads once per call, so they may run on different threads.
 */
package app.dornetra.shared.diagnostics

import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Scrubs diagnostic text: registered secrets, anything that looks like a URL,
 * host:port pair, IP address, email address, Xtream playlist credential, login
 * query pair, or a home-directory path.
 */
object Redactor {
    // Immutable snapshot list published via CAS so secrets can be added from any
    // thread while scrub() reads a consistent view (no CME, no lock held during
    // the regex work).
    private val secrets = AtomicReference<List<String>>(emptyList())

    fun addSecrets(vararg values: String?) {
        // Values are trimmed and kept only at 3 or more characters, so addSecrets(" ab ", null,
        // "pw123") registers only "pw123".
        val cleaned = values.mapNotNull { it?.trim()?.takeIf { s -> s.length >= 3 } }
        if (cleaned.isEmpty()) return
        // Retries the merge on the fresh list if another thread published between get and
        // compareAndSet. After the sort, take(60) keeps the 60 longest, so the shortest secrets
        // are dropped.
        while (true) {
            val current = secrets.get()
            // Longest first, so a secret containing another is replaced whole.
            val next = (current + cleaned).distinct().sortedByDescending { it.length }.take(60)
            if (secrets.compareAndSet(current, next)) return
        }
    }

    private val URL = Regex("[A-Za-z][A-Za-z0-9+.\\-]*://\\S+")
    private val EMAIL = Regex("[^\\s@<>\"']+@[^\\s@<>\"']+")
    private val XTREAM_PATH = Regex("/(live|movie|series|timeshift)/[^/\\s]+/[^/\\s]+/", RegexOption.IGNORE_CASE)
    private val LOGIN_PAIR = Regex("\\b(user(?:name)?|pass(?:word)?|pwd|token|auth|key|sig|session)=[^&\\s]+", RegexOption.IGNORE_CASE)
    private val IP = Regex("\\b\\d{1,3}(?:\\.\\d{1,3}){3}(?::\\d{1,5})?\\b")
    // Bare host:port like "portal.example:8080" (no scheme).
    // Excludes source/compiler locations such as Foo.kt:42 and file(Foo.kt:42).
    private val HOST_PORT = Regex(
        "\\b[A-Za-z0-9\\-]+(?:\\.[A-Za-z0-9\\-]+)*\\.(?!(?:kt|kts|java|swift|c|cc|cpp|h|rs|js|ts|m|mm)\\b)[A-Za-z][A-Za-z0-9\\-]*:\\d{2,5}\\b(?!\\))",
    )
    private val HOME_DIR = Regex("([A-Za-z]:\\\\Users\\\\|/Users/|/home/)[^\\\\/\\s]+")

    fun scrub(text: String): String {
        var t = text
        for (secret in secrets.get()) t = t.replace(secret, "<secret>", ignoreCase = true)
        // URLs run first so a whole scheme URL becomes one <url> before the later passes can split
        // it.
        t = URL.replace(t, "<url>")
        t = EMAIL.replace(t, "<email>")
        // Keeps the stream kind, so "/live/u/p/1.ts" becomes "/live/<secret>/<secret>/1.ts".
        t = XTREAM_PATH.replace(t) { "/${it.groupValues[1]}/<secret>/<secret>/" }
        t = LOGIN_PAIR.replace(t) { "${it.groupValues[1]}=<secret>" }
        t = IP.replace(t, "<ip>")
        t = HOST_PORT.replace(t, "<host>")
        // Only the user-name segment changes: "/Users/name/logs" becomes "/Users/~/logs".
        t = HOME_DIR.replace(t) { "${it.groupValues[1]}~" }
        return t
    }
}
