package app.dornetra.shared.playlist

import app.dornetra.shared.match.Channel
import app.dornetra.shared.xtream.XtreamCredentials

/** What a source resolves to: the channels, the group map and, optionally, Xtream credentials. */
class LoadedChannels(
    val channels: List<Channel>,
    val groups: Map<String, String>,
    val movedTo: XtreamCredentials? = null,
)
