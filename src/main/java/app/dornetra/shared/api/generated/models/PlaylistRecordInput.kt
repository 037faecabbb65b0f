/*
 * Serializable record of a playlist source: server credentials, creation and update times, plus
 * optional guide and connection settings. Optional fields left out of decoded JSON take the
 * defaults shown, so kind becomes XTREAM.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PlaylistRecordInput(
    val name: String,
    val server: String,
    val username: String,
    val password: String,
    val createdAt: Long,
    val updatedAt: Long,
    val kind: Kind? = Kind.XTREAM,
    val epgUrl: String? = null,
    val userAgent: String? = null,
    val guideOffsetMinutes: Int? = null,
    val maxConnections: Int? = null,
    val deletedAt: Long? = null,
) {
    /**
     * Each constant is read from and written to JSON as its lowercase SerialName string.
     */
    @Serializable
    enum class Kind(private val value: String) {
        @SerialName("xtream")
        XTREAM("xtream"),

        @SerialName("m3u")
        M3U("m3u"),
    }
}
