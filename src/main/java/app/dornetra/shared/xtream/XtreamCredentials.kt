package app.dornetra.shared.xtream

import kotlinx.serialization.Serializable

/**
 * One Xtream login. [server] carries its scheme and no trailing slash, as in
 * `http://host:8080`; the API paths are appended to it as they are.
 */
@Serializable
data class XtreamCredentials(
    val server: String,
    val username: String,
    val password: String,
) {
    /** Holds secrets, so the fields never appear in logs. */
    override fun toString() = "XtreamCredentials(<redacted>)"
}
