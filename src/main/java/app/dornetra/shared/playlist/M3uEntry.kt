package app.dornetra.shared.playlist

/** One live channel from the playlist. [name] is the display name (EXTINF title). */
data class M3uEntry(
    val name: String,
    val url: String,
    val tvgId: String?,
    val tvgName: String?,
    private val logo: String?,
    val group: String?,
    private val catchUpDays: Int,
) {
    // The URL is redacted.
    override fun toString(): String =
        "M3uEntry(name=$name, group=$group, url=<redacted>)"
}
