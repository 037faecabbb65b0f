/*
 * Holds one playlist record for a sync push payload, with login details, timestamps, optional
 * guide and connection settings, and a kind encoded as a lowercase string.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields without defaults must be present when decoding; if kind is absent it becomes XTREAM.
 */
@Serializable

data class SyncPushPlaylistsInner (

    val name: kotlin.String,

    val server: kotlin.String,

    val username: kotlin.String,

    val password: kotlin.String,

    val createdAt: kotlin.Long,

    val updatedAt: kotlin.Long,

    val id: kotlin.String,

    val kind: SyncPushPlaylistsInner.Kind? = Kind.XTREAM,

    val epgUrl: kotlin.String? = null,

    val userAgent: kotlin.String? = null,

    val guideOffsetMinutes: kotlin.Int? = null,

    val maxConnections: kotlin.Int? = null,

    val deletedAt: kotlin.Long? = null

) {

    /**
     *
     * Values: xtream,m3u
     */
    @Serializable

    enum class Kind(val value: kotlin.String) {

        /**
         * SerialName sets the wire string, and value repeats it for code that needs it directly.
         */
        @SerialName(value = "xtream") XTREAM("xtream"),
        @SerialName(value = "m3u") M3U("m3u");
    }

}
