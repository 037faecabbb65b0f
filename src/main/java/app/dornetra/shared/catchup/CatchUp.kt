/*
 * Decides whether a past sports event can be replayed from channels with an archive window, and
 * which period to play on each. find keeps the channels whose archive still reaches the event
 * start. It puts previously known matches ahead of those GameChannelMatcher finds in the guide,
 * then turns each into a Recording through recordingOf. recordingOf combines the event times, any
 * guide programme that covers the event and the channel's archive floor. Every function takes now
 * as an argument, so results depend only on what the caller passes.
 */
package app.dornetra.shared.catchup

import app.dornetra.shared.epg.EpgIndex
import app.dornetra.shared.epg.Programme
import app.dornetra.shared.match.Channel
import app.dornetra.shared.match.ChannelMatch
import app.dornetra.shared.match.GameChannelMatcher
import app.dornetra.shared.model.SportsEvent
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

/**
 * Logique pure de relecture TV : quelles chaînes peuvent rejouer un événement, à quelle période, et où
 * mettre la tête de lecture.
 */
object CatchUp {

    /** Marge pour se tenir loin du bord de la fenêtre d'archive. */
    private val EDGE = 30.minutes

    /** Marge avant que le match commence. */
    private val BEFORE = 30.minutes

    /** La lecture commence ce délai avant le début annoncé. */
    private val LEAD_IN = 2.minutes

    /** Marge après que le match s'arrête : (fin réelle, sinon fin prévue) + 20 min. */
    private val AFTER = 20.minutes

    /**
     * Les chaînes dont l'archive remonte encore jusqu'à [at], avec [EDGE] de marge sur le bord de la
     * fenêtre. Un nombre de jours d'archive nul ou négatif compte comme « pas d'archive ».
     */
    fun channelsCovering(channels: List<Channel>, at: Instant, now: Instant): List<Channel> =
        channels.filter { ch ->
            ch.archiveDays > 0 && at >= now - ch.archiveDays.days + EDGE
        }

    /** Vrai si [at] est passé et qu'au moins une chaîne peut encore le rejouer. */
    fun mayHave(channels: List<Channel>, at: Instant, now: Instant): Boolean =
        at < now && channelsCovering(channels, at, now).isNotEmpty()

    /**
     * La fenêtre du guide à télécharger pour cet événement : de 3 h avant le coup d'envoi à 1 h après la
     * fin prévue.
     */
    fun guideWindow(event: SportsEvent): ClosedRange<Instant> =
        (event.start - 3.hours)..(event.expectedEnd + 1.hours)

    /**
     * Le rejeu de l'événement, s'il existe, sur les chaînes à archive qui couvrent encore son début. Les
     * correspondances [known] passent avant celles trouvées dans [guide].
     */
    fun find(
        event: SportsEvent,
        channels: List<Channel>,
        guide: EpgIndex,
        now: Instant,
        known: List<ChannelMatch>,
    ): CatchUpSearch {
        // Dropping channels without archive first separates the two failure cases: nothing
        // archived at all, versus archived but too short to reach the event.
        val archived = channels.filter { it.archiveDays > 0 }
        if (archived.isEmpty()) return CatchUpSearch.NoArchive
        val covering = channelsCovering(archived, event.start, now)
        // Reports the longest archive among archived channels; for example, channels with 3 and 7
        // days give TooOld(7).
        if (covering.isEmpty()) return CatchUpSearch.TooOld(days = archived.maxOf { it.archiveDays })
        val byId = covering.associateBy { it.id }
        val matched = GameChannelMatcher(covering, guide).match(event)
        val matchedById = matched.associateBy { it.channel.id }
        // Keyed by channel id and ordered by insertion, so each channel appears once and known
        // channels stay ahead of channels found only in the guide.
        val ordered = LinkedHashMap<String, ChannelMatch>()
        // Les chaînes déjà connues passent en tête, avec la correspondance fraîche du guide si elle existe.
        for (k in known) {
            // A known match whose channel no longer covers the event start is skipped.
            val ch = byId[k.channel.id] ?: continue
            ordered.getOrPut(ch.id) {
                // A fresh guide match wins; otherwise the known match is rebuilt with the current
                // channel, and its programme is kept only if it still covers the event.
                matchedById[ch.id] ?: k.copy(channel = ch, programme = k.programme?.takeIf { it.covers(event) })
            }
        }
        for (m in matched) {
            // getOrPut leaves in place any entry already added from known.
            ordered.getOrPut(m.channel.id) { m }
        }
        if (ordered.isEmpty()) return CatchUpSearch.NotFound
        return CatchUpSearch.Found(ordered.values.map { recordingOf(event, it, now) })
    }

    /**
     * La période à lire : par défaut large (le début annoncé ne colle pas exactement au flux), mais le
     * programme du guide quand il existe le réduit. La tête de lecture est calée [LEAD_IN] avant le coup
     * d'envoi.
     */
    fun recordingOf(event: SportsEvent, match: ChannelMatch, now: Instant): Recording {
        // Example: start 20:00, expected end 21:50, no actual end, programme 19:45–22:00. from =
        // max(min(19:45, 19:55), 19:30) = 19:45, to = min(max(22:00, 21:55), 23:10) = 22:00, and
        // the play head is at 19:58.
        val programme = match.programme?.takeIf { it.covers(event) }
        val defaultFrom = event.start - BEFORE
        val defaultTo = (event.end ?: event.expectedEnd) + AFTER
        // Début du programme, au plus tard 5 min avant le coup d'envoi ; sans programme, 10 min avant.
        val from = maxOf(
            programme?.start?.let { minOf(it, event.start - 5.minutes) } ?: (event.start - 10.minutes),
            defaultFrom,
        )
        val to = minOf(
            maxOf(programme?.stop ?: defaultTo, event.expectedEnd + 5.minutes),
            // Quels que soient les horaires du guide, on ne lit jamais plus d'1 h au-delà de la fin par défaut.
            defaultTo + 1.hours,
        )
        // Ne jamais demander un instant que le fournisseur ne peut plus servir : serrer sur le bord de sa
        // fenêtre d'archive.
        val floor = now - match.channel.archiveDays.days + EDGE
        // Same floor formula as channelsCovering. If safeFrom passes to − 1 min, the maxOf below
        // keeps the coerceIn bounds ordered, and the play head lands on safeFrom.
        val safeFrom = if (from < floor) floor else from
        // La tête de lecture est bornée à [from, to - 1 min].
        val start = (event.start - LEAD_IN).coerceIn(safeFrom, maxOf(safeFrom, to - 1.minutes))
        return Recording(match, safeFrom, to, start)
    }

    /** Le programme couvre bien l'événement choisi, pas une autre émission de la chaîne. */
    private fun Programme.covers(event: SportsEvent): Boolean =
        start <= event.start + 30.minutes && stop > event.start
}
