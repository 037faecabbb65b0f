/*
 * Serializable playlist patch where every field defaults to null, so a caller can set any subset
 * of the fields.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlaylistPatch(
    val name: String? = null,
    val server: String? = null,
    val kind: Kind? = null,
    val epgUrl: String? = null,
    val userAgent: String? = null,
    val guideOffsetMinutes: Int? = null,
    val username: String? = null,
    val password: String? = null,
    val maxConnections: Int? = null,
) {
    /**
     * SerialName fixes each constant's wire string, and value holds the same text, so renaming a
     * constant changes neither.
     */
    @Serializable
    enum class Kind(val value: String) {
        @SerialName("xtream") XTREAM("xtream"),
        @SerialName("m3u") M3U("m3u"),
    }
}
