/*
 * Searches sports events offline against a free-form query, and combines and orders local and
 * server event lists. words turns the query into at most four content words. matches checks those
 * words against tokens from the event, league and team names. filter runs matches on a local list
 * and adds a cutoff on how long ago an event started. merge combines local and remote lists by id
 * and passes the result to order, which groups the events into live, upcoming and past.
 */
package app.dornetra.shared.search

import app.dornetra.shared.model.EventStatus
import app.dornetra.shared.model.SportsEvent
import app.dornetra.shared.schedule.isLiveAt
import app.dornetra.shared.text.TextNormalizer
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant

/**
 * Offline game search.
 *
 * The query is free-form ("red sox v stros"); it is reduced to content words, noise words ("v",
 * "vs", "at", …) are dropped, and an event matches when EVERY word is the prefix of some token of
 * its name or any of its team or league names. "red so" already finds "Red Sox", "stros" finds
 * "Astros", "nba" finds the league.
 */
object GameSearch {

    /** Joining words carry no information for "A v B" style queries. */
    private val JOINING = setOf("v", "vs", "versus", "at", "and", "against", "x")

    /** Hits on events starting more than this long ago are history, not searchable games. */
    private val BACK = 2.days

    /** De-noised query words, in order, deduplicated, at most four. */
    fun words(query: String): List<String> =
        TextNormalizer.tokens(query)
            .filterNot { it in JOINING }
            .distinct()
            .take(4)

    /**
     * An empty word list matches nothing, so a query made only of joining words (such as "vs")
     * finds no events.
     */
    fun matches(event: SportsEvent, words: List<String>): Boolean {
        if (words.isEmpty()) return false
        // All names and aliases are split into tokens and kept in a set, so a word may match any
        // token of any of them.
        val haystack = buildList {
            add(event.name)
            add(event.league.name)
            addAll(event.league.aliases)
            event.participants.forEach { team ->
                add(team.name)
                addAll(team.aliases)
            }
        }.flatMap { TextNormalizer.tokens(it) }.toSet()
        // For ["red", "so"] against the tokens {"red", "sox", "boston"}, each word is the prefix
        // of some token, so the event matches.
        return words.all { word ->
            haystack.any { token -> token.startsWith(word) }
        }
    }

    /** The local slice filtered to `query`, dropping events that started more than [BACK] ago. */
    fun filter(
        events: List<SportsEvent>,
        query: String,
        now: Instant,
    ): List<SportsEvent> {
        val words = words(query)
        // The comparison is strict: an event that started exactly two days before now is dropped,
        // as is every event that started earlier.
        return events
            .filter { matches(it, words) && it.start > now - BACK }
    }

    /**
     * Remote events replace local ones with the same id, keeping the union of both followed
     * sets; local events the server didn't return stay. The result is put in [order].
     */
    fun merge(
        local: List<SportsEvent>,
        remote: List<SportsEvent>,
        now: Instant,
    ): List<SportsEvent> {
        // Insertion order only acts as the tie-breaker in order's stable sorts, for events that
        // share a start time.
        val byId = LinkedHashMap<String, SportsEvent>()
        local.forEach { byId[it.id] = it }
        // For a shared id, every field comes from the remote event except followed, which adds the
        // local entries to the remote ones.
        remote.forEach { event ->
            byId[event.id] = byId[event.id]?.let { mine ->
                event.copy(followed = event.followed + mine.followed)
            } ?: event
        }
        return order(byId.values.toList(), now)
    }

    /** Live games first (earliest start first), then upcoming soonest-first, then past, most recent first. */
    fun order(events: List<SportsEvent>, now: Instant): List<SportsEvent> {
        val (live, rest) = events.partition { it.isLiveAt(now) }
        // An event that is not live and whose expectedEnd has passed counts as past even when its
        // status is not Finished.
        val (done, upcoming) = rest.partition {
            it.status == EventStatus.Finished || it.expectedEnd <= now
        }
        return live.sortedBy { it.start } +
            upcoming.sortedBy { it.start } +
            done.sortedByDescending { it.start }
    }
}
