package app.dornetra.shared.update

import kotlinx.serialization.Serializable

/**
 * One published release, as signed inside the update feed: its [version], the download's [size]
 * in bytes and lowercase hex [sha256], and the https [url] to fetch it from.
 */
@Serializable
public class UpdateManifest(
    public val version: String,
    public val size: Long,
    public val sha256: String,
    public val url: String,
)
