/*
 * Describes one item the server refused in a sync push, with its kind, id and error.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SyncPushResultRejectedInner(

    @SerialName("kind") @Required val kind: Kind,

    @SerialName("id") @Required val id: String,

    @SerialName("error") @Required val error: Error
) {

    /**
     * Values: PLAYLIST,FOLLOW
     */
    @Serializable
    enum class Kind(val value: kotlin.String) {

        /**
         * Only "playlist" and "follow" decode here; any other kind string fails deserialization.
         */
        @SerialName(value = "playlist") PLAYLIST("playlist"),

        @SerialName(value = "follow") FOLLOW("follow");
    }
}
