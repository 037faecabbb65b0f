/*
 * Stores guide programmes per channel id and sorts each list by start time once, when the index is
 * built, so every lookup returns ordered results. Indexes combine with plus. The shifted method
 * applies a GuideShift to each channel and builds a new index, whose constructor sorts the lists
 * again.
 */
package app.dornetra.shared.epg

import kotlin.time.Duration
import kotlin.time.Instant

/**
 * Parsed EPG, grouped by channel id with each channel's programmes sorted by start time.
 */
public class EpgIndex(
    private val channels: Map<String, EpgChannel>,
    programmes: Map<String, List<Programme>>,
) {
    /**
     * This is a sorted copy keyed the same way as the input, and the windowed query below keeps
     * this order because filter does not reorder.
     */
    private val byChannel: Map<String, List<Programme>> =
        programmes.mapValues { (_, list) -> list.sortedBy { it.start } }

    public fun programmes(channelId: String): List<Programme> = byChannel[channelId].orEmpty()

    /**
     * Keeps the programmes that overlap the window from from up to to, in start order, and an
     * unknown channel yields an empty list.
     */
    public fun programmes(channelId: String, from: Instant, to: Instant): List<Programme> =
        byChannel[channelId]?.filter { it.overlaps(from, to) }.orEmpty()

    public val programmeCount: Int get() = byChannel.values.sumOf { it.size }

    /**
     * Returns a new index merged with [other]; this index's entries win on overlapping keys.
     * If [other] is empty, returns this index. If this is empty, returns [other].
     */
    public operator fun plus(other: EpgIndex): EpgIndex {
        if (other.byChannel.isEmpty() && other.channels.isEmpty()) return this
        if (this.byChannel.isEmpty() && this.channels.isEmpty()) return other
        // Programme lists are replaced per channel rather than joined, so a channel present in
        // both indexes keeps only this index's list.
        return EpgIndex(
            channels = other.channels + this.channels, // this index's channels win on overlapping keys
            programmes = other.byChannel + this.byChannel, // this index's programmes win on overlapping keys
        )
    }

    /**
     * Returns a copy with all programme times offset by [by]. A shift that changes nothing
     * returns `this` unchanged.
     */
    public fun shifted(by: GuideShift): EpgIndex {
        if (by.isNone) return this
        val shiftedByChannel = byChannel.mapValues { (channelId, programmes) ->
            val offset = by.of(channelId)
            // For example, a global offset of 5 with a channel adjustment of -5 gives zero, so
            // that channel's list is reused as it is.
            if (offset == Duration.ZERO) programmes
            else programmes.map { it.copy(start = it.start + offset, stop = it.stop + offset) }
        }
        return EpgIndex(channels, shiftedByChannel)
    }

    public companion object {
        public val EMPTY: EpgIndex = EpgIndex(emptyMap(), emptyMap())
    }
}
