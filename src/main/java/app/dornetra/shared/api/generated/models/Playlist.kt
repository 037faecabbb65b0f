/*
 * Defines the serializable provider playlist record: server address, credentials, lifecycle
 * timestamps, lock flag, optional guide and connection settings, and a nested protocol enum;
 * properties with defaults may be absent from decoded input.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A provider playlist (Xtream or M3U) with its account credentials and timestamps.
 */
@Serializable
public data class Playlist (
    public val id: String,
    public val name: String,
    public val server: String,
    public val username: String,
    public val password: String,
    public val createdAt: Long,
    public val updatedAt: Long,
    public val deletedAt: Long?,
    public val locked: Boolean,
    public val kind: Kind? = null,
    /** Optional XMLTV/EPG URL. */
    public val epgUrl: String? = null,
    /** Optional `User-Agent` for this playlist. */
    public val userAgent: String? = null,
    /** Guide time offset in minutes. */
    public val guideOffsetMinutes: Int? = null,
    /** Maximum simultaneous connections for this account. */
    public val maxConnections: Int? = null
) {

    /**
     * Which provider protocol this playlist speaks.
     *
     * Values:
     * - XTREAM: xtream
     * - M3U: m3u
     */
    @Serializable
    public enum class Kind(private val value: String) {
        /**
         * Serialization reads this annotation rather than the constructor argument, so an encoded
         * xtream decodes to XTREAM.
         */
        @SerialName(value = "xtream")
        XTREAM("xtream"),
        /**
         * An encoded m3u maps to M3U, and a string matching neither name fails decoding.
         */
        @SerialName(value = "m3u")
        M3U("m3u"),
    }
}
