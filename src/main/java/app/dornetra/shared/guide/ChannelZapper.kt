/*
 * Moves a guide selection through a fixed, ordered list of channel ids with wrap-around, and holds
 * the pause allowed between the digits of a typed channel number. The zapper keeps no position of
 * its own, so callers pass in the current id each time.
 */
package app.dornetra.shared.guide

import kotlin.time.Duration.Companion.milliseconds

/**
 * The guide's remote-control model: the channels listed, in display order. Browsing
 * moves between these rows only.
 */
class ChannelZapper(private val ids: List<String>) {

    /**
     * One row from [current], wrapping at both ends — zapping up off the top lands on the
     * bottom, the way a channel knob behaves. Not on the list: a non-negative [delta] lands
     * on the first row, a negative one on the last. Empty list: [current] unchanged.
     */
    fun step(current: String, delta: Int): String {
        if (ids.isEmpty()) return current
        // indexOf takes the first match, so if ids repeat, stepping always starts from the first
        // copy.
        val i = ids.indexOf(current)
        if (i < 0) return ids[if (delta >= 0) 0 else ids.lastIndex]
        // Kotlin's % keeps the dividend's sign, so adding the size and applying % again brings
        // negatives into range: with 5 rows, i=0 and delta=-1 give (-1+5)%5 = 4, the last row.
        return ids[((i + delta) % ids.size + ids.size) % ids.size]
    }

    companion object {
        /** How long to wait after a digit keypress for more digits. */
        val DIGIT_WAIT = 1600.milliseconds
    }
}
