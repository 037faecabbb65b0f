package app.dornetra.shared.xtream

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One live category as `get_live_categories` lists it. */
@Serializable
data class XtreamCategory(
    @SerialName("category_id") val id: String,
    @SerialName("category_name") val name: String,
)
