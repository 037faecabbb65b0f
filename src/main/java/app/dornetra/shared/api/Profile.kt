/*
 * An immutable value for one profile, where playlistIds and locked default to null and false when
 * omitted.
 */
package app.dornetra.shared.api

data class Profile(
    val id: String,
    val name: String,
    val handle: String?,
    val colour: Int,
    val owner: Boolean,
    val hasPin: Boolean,
    /** Which playlists this profile may watch, or null when unset. */
    val playlistIds: List<String>? = null,
    val locked: Boolean = false,
)
