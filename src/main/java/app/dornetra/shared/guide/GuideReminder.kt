/*
 * Holds one reminder for a single programme airing, with times kept as epoch seconds and exposed
 * as Instants. The firing time is the start minus the lead minutes. An airing is identified, and
 * matched against a Programme, only by channel id plus start second.
 */
package app.dornetra.shared.guide

import app.dornetra.shared.epg.Programme
import kotlinx.serialization.Serializable
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration

/**
 * A scheduled "remind me before this programme" entry. [startSeconds]/[stopSeconds] are Unix seconds.
 */
@Serializable
data class GuideReminder(
    val channelId: String,
    val channelName: String,
    /** Channel's EPG id, if known. */
    val epgChannelId: String? = null,

    val title: String,
    /** Programme start/stop in epoch seconds. */
    val startSeconds: Long,
    private val stopSeconds: Long,
    /** Minutes before the programme's start the reminder fires (0 = at start). */
    val leadMinutes: Int = 2,
    /** Set true once the reminder has fired. */
    val fired: Boolean = false,
) {
    /** Unique id for the exact airing: channel + programme start. */
    val id: String get() = idFor(channelId, startSeconds)

    /**
     * Example: startSeconds 3600 with leadMinutes 5 gives a fire time at of 3300 seconds.
     */
    val start: Instant get() = Instant.fromEpochSeconds(startSeconds)
    /**
     * The stop time is readable only through this Instant, because stopSeconds is private.
     */
    val stop: Instant get() = Instant.fromEpochSeconds(stopSeconds)

    /** Wall-clock instant the reminder should fire (start minus [leadMinutes]). */
    val at: Instant get() = start - leadMinutes.toDuration(DurationUnit.MINUTES)

    /** True if this reminder targets [programme] on [channelId] (same channel + same start). */
    fun isFor(channelId: String, programme: Programme): Boolean =
        this.channelId == channelId && this.startSeconds == programme.start.epochSeconds

    /**
     * Ids ignore the lead time and the fired flag, so channel "news" at 3600 is always
     * "news@3600".
     */
    companion object {
        /** Canonical id for the airing starting at [startSeconds] on [channelId]. */
        fun idFor(channelId: String, startSeconds: Long): String = "$channelId@$startSeconds"

        /** Lead-time choices in minutes before start. */
        val LEADS: List<Int> = listOf(0, 2, 5, 10, 15)
    }
}
