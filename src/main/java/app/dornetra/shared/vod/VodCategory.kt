package app.dornetra.shared.vod

/** One on-demand catalog category (movies or series) as the provider lists it. */
data class VodCategory(
    val id: String,
    val name: String,
)
