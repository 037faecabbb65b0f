/*
 * Evaluates guide reminders against a given instant: due selects those to fire now, prune drops
 * those no longer useful, and nextAt gives the earliest unfired moment. follow re-anchors an
 * unfired reminder when its programme's listing moves, and leadText renders a lead in minutes as
 * text.
 */
package app.dornetra.shared.guide

import app.dornetra.shared.epg.Programme
import app.dornetra.shared.i18n.Message
import app.dornetra.shared.i18n.Messages
import kotlin.math.abs
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

object Reminders {

    /** How long after a programme's start a reminder may still fire. */
    val LATE: Duration = 15.minutes

    /** Furthest a same-titled listing may have moved from the reminder's start and still be followed. */
    private val DRIFT: Duration = 3.hours

    /** Reminders to fire now: on or past their moment, within [LATE] of it, and not yet fired. */
    fun due(list: List<GuideReminder>, now: Instant): List<GuideReminder> = list.filter {
        // The window closes at whichever is earlier, stop or start plus LATE; for a 20:00 start it
        // ends at 20:10 if the programme stops then, otherwise at 20:15.
        !it.fired && it.at <= now && now < minOf(it.stop, it.start.plus(LATE))
    }

    /** Reminders still worth keeping: not yet over, and if not yet fired, still able to fire. */
    fun prune(list: List<GuideReminder>, now: Instant): List<GuideReminder> = list.filter {
        // Fired reminders stay until the programme stops; unfired ones go once due could no longer
        // select them.
        it.stop > now && (it.fired || now < minOf(it.stop, it.start.plus(LATE)))
    }

    /** The earliest moment among reminders not yet fired, or null when there is none. */
    fun nextAt(list: List<GuideReminder>): Instant? =
        list.filter { !it.fired }.minOfOrNull { it.at }

    /**
     * Keeps an unfired reminder in step with the listings. If a programme with the same title and
     * start still exists, the reminder is left as it is. Otherwise the same-titled programme (ignoring
     * case) whose start is nearest the reminder's own, within [DRIFT], supplies the new start and stop.
     * With no such programme the reminder is left untouched.
     */
    fun follow(r: GuideReminder, programmes: List<Programme>): GuideReminder {
        if (r.fired || programmes.isEmpty()) return r
        // This exact match is case-sensitive on title and compares whole seconds, so an unchanged
        // listing returns before any search.
        if (programmes.any { it.start.epochSeconds == r.startSeconds && it.title == r.title }) return r
        val candidates = programmes.filter {
            it.title.equals(r.title, ignoreCase = true) &&
                abs(it.start.epochSeconds - r.startSeconds) <= DRIFT.inWholeSeconds
        }
        // For a 20:00 reminder with candidates at 19:30 and 21:00, 19:30 wins; on equal distances
        // the first in list order wins.
        val best = candidates.minByOrNull { abs(it.start.epochSeconds - r.startSeconds) } ?: return r
        return r.copy(startSeconds = best.start.epochSeconds, stopSeconds = best.stop.epochSeconds)
    }

    fun leadText(minutes: Int): String =
        if (minutes == 0) Messages.text(Message.LEAD_AT_START)
        else Messages.text(Message.LEAD_MIN_BEFORE, minutes)
}
