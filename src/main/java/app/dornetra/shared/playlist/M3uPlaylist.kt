package app.dornetra.shared.playlist

data class M3uPlaylist(
    val entries: List<M3uEntry>,
    /** Guide URLs declared in the #EXTM3U header (url-tvg, x-tvg-url, tvg-url). */
    val guideUrls: List<String>,
    val skipped: Int,
) {
    override fun toString(): String =
        "M3uPlaylist(entries=${entries.size}, guides=${guideUrls.size}, skipped=$skipped)"
}
