/*
 * Represents a manual guide time correction as a global minute offset plus per-channel
 * adjustments. EpgIndex.shifted reads it through isNone and of. The since method gives the
 * difference between two shifts, and the companion clamps amounts to ±720 minutes and turns them
 * into readable labels.
 */
package app.dornetra.shared.epg

import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes

/**
 * Manual offsets to align the EPG with what's on air.
 *
 * The effective shift for a channel (in minutes, positive = later) is the global [minutes]
 * offset plus the per-channel adjustment from [channels]. [NONE] is the identity.
 */
public data class GuideShift(
    private val minutes: Int = 0,
    private val channels: Map<String, Int> = emptyMap(),
) {
    /** True when applying this shift would change nothing. */
    public val isNone: Boolean get() = minutes == 0 && channels.values.all { it == 0 }

    /** The total duration to add to a programme from [channelId]. */
    public fun of(channelId: String): Duration = (minutes + (channels[channelId] ?: 0)).minutes

    /**
     * The shift expressed relative to [from]: the difference of the global offsets and of each
     * per-channel offset, with per-channel differences of zero dropped.
     */
    public fun since(from: GuideShift): GuideShift {
        val keys = channels.keys + from.channels.keys
        // For example, minutes 30 with a:10, taken since minutes 15 with a:10 and b:5, gives
        // minutes 15 and channels b:-5, because the zero difference for a is dropped.
        val per = keys.associateWith { (channels[it] ?: 0) - (from.channels[it] ?: 0) }
            .filterValues { it != 0 }
        return GuideShift(minutes - from.minutes, per)
    }

    override fun toString(): String = "GuideShift(minutes=$minutes, channels=$channels)"

    public companion object {
        /**
         * This is the identity shift, and isNone is true for it because all on an empty map
         * returns true.
         */
        public val NONE: GuideShift = GuideShift()

        /** Keeps manual shifts within ±12h. */
        public fun clamp(minutes: Int): Int = minutes.coerceIn(-720, 720)

        /** A short human label for a shift amount: "None", "15 min later", "1 h 15 min earlier". */
        public fun describe(minutes: Int): String {
            if (minutes == 0) return "None"
            // The sign only picks the suffix: 75 splits into h=1 and m=15, giving "1 h 15 min
            // later", while -60 gives "1 h earlier" because a zero part is left out.
            val abs = kotlin.math.abs(minutes)
            val h = abs / 60
            val m = abs % 60
            val amount = listOfNotNull(
                if (h > 0) "$h h" else null,
                if (m > 0) "$m min" else null,
            ).joinToString(" ")
            return if (minutes > 0) "$amount later" else "$amount earlier"
        }
    }
}
