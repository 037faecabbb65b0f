package app.dornetra.shared.match

import app.dornetra.shared.epg.Programme

/** A scored channel. */
public data class ChannelMatch(
    val channel: Channel,
    val score: Int,
    val reasons: Set<MatchReason>,
    val programme: Programme?, // programme if known
    val quality: Quality,
)
