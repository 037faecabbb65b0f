package app.dornetra.shared.xtream

/** A loaded channel list and — when the server had to be reached under an
 *  adjusted address — the credentials that actually carry it. */
class ChannelList(
    val streams: List<XtreamLiveStream>,
    val movedTo: XtreamCredentials? = null,
)
