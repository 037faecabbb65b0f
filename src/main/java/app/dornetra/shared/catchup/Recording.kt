/*
 * Holds one replay period on a matched channel and exposes the play head only as an offset from
 * from. When recordingOf builds it, start never precedes from, so that offset is zero or positive.
 */
package app.dornetra.shared.catchup

import app.dornetra.shared.match.Channel
import app.dornetra.shared.match.ChannelMatch
import kotlin.time.Duration
import kotlin.time.Instant

/**
 * The period to record on a channel, from [from] to [to], with the play head to put at `start`.
 */
data class Recording(val match: ChannelMatch, val from: Instant, val to: Instant, private val start: Instant) {
    val channel: Channel get() = match.channel

    /** The play head's offset from [from]. */
    val startOffset: Duration get() = start - from
}
