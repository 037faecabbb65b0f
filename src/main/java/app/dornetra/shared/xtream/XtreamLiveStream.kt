package app.dornetra.shared.xtream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One live channel from `get_live_streams`. [tvArchiveDays] is how many days back the
 * provider keeps catch-up for it; 0 when it keeps none.
 */
@Serializable
data class XtreamLiveStream(
    @SerialName("stream_id") val streamId: Long,
    val name: String,
    @SerialName("category_id") val categoryId: String? = null,
    @SerialName("epg_channel_id") val epgChannelId: String? = null,
    @SerialName("stream_icon") val logoUrl: String? = null,
    @SerialName("tv_archive_duration") val tvArchiveDays: Int = 0,
)
