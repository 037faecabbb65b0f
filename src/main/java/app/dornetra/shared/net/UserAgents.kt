/*
 * Maps a stored User-Agent preference to the header actually sent, to a preset for display, and to
 * an HTTP client that carries it. A value that fails the checks in effective falls back to the
 * built-in default, and client then skips building a new client.
 */
package app.dornetra.shared.net

import io.ktor.client.HttpClient
import io.ktor.client.plugins.UserAgent

/**
 * User-Agent presets for outgoing provider HTTP.
 */
object UserAgents {
    data class Preset(
        val label: String,
        /** Null = the app's default User-Agent. */
        val value: String?,
    )

    val presets: List<Preset> =
        listOf(
            Preset("Dornetra", null),
            Preset(
                "Web browser",
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36",
            ),
            Preset("VLC", "VLC/3.0.21 LibVLC/3.0.21"),
        )

    /**
     * The User-Agent actually sent for a stored preference: a non-empty value of at most
     * 300 characters without control characters wins, anything else falls back to the default.
     */
    fun effective(chosen: String?): String {
        /**
         * Trimming first makes a blank string count as empty, and the trimmed value is what gets
         * sent.
         */
        val value = chosen?.trim()
        return if (value.isNullOrEmpty() || value.length > 300 || value.any { it.isISOControl() }) {
            "Dornetra/0.1"
        } else {
            value
        }
    }

    /** The preset a stored value maps to, or null when it's a custom value. */
    fun presetOf(chosen: String?): Preset? {
        val value = chosen?.trim()?.takeIf { it.isNotEmpty() }
        // A null or blank choice becomes null here and so matches the first preset, whose value is
        // null.
        return presets.firstOrNull { it.value == value }
    }

    fun label(chosen: String?): String = presetOf(chosen)?.label ?: "Custom"

    /**
     * A copy of [http] with the chosen User-Agent installed, on the same engine as the
     * base client. The default preference returns [http] itself.
     */
    fun client(
        http: HttpClient,
        chosen: String?,
    ): HttpClient {
        val ua = effective(chosen)
        // A custom value equal to the default string also reuses http unchanged.
        if (ua == "Dornetra/0.1") return http
        return http.config {
            install(UserAgent) { agent = ua }
        }
    }
}
