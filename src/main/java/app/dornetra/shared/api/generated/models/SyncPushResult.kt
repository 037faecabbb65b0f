/*
 * Models the server's reply to a sync push, decoded with kotlinx.serialization, including the
 * items the server rejected.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Required
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every key except library must be present in the JSON, though settings may still hold null.
 */
@Serializable
data class SyncPushResult(

    @SerialName("playlists") @Required val playlists: List<Playlist>,

    @SerialName("follows") @Required val follows: List<Follow>,

    @SerialName("settings") @Required val settings: Settings?,

    @SerialName("rejected") @Required val rejected: List<SyncPushResultRejectedInner>,

    /* Library documents returned by the server; optional in the payload. */
    @SerialName("library") val library: List<LibraryDoc>? = null,
)
