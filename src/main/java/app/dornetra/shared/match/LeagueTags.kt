/*
 * Turns event or league text into a set of league tag keys by matching token runs from a fixed
 * table, then compares an event's tags with a league's tags. TextNormalizer.tokens is applied both
 * when the table is built and when text is tagged, so runs and inputs share one token form.
 * conflict and agrees take the sets produced by the two of overloads, and SPORT_OF backs the sport
 * check used when the league has no tags.
 */
package app.dornetra.shared.match

import app.dornetra.shared.model.League
import app.dornetra.shared.model.Sport
import app.dornetra.shared.text.TextNormalizer

/**
 * A rough reading of an event's league from its title (e.g. "NFL" in
 * "Chargers vs. Eagles - NFL"), to compare with a [League]. It is a hint, not a
 * reliable address of the event.
 */
internal object LeagueTags {
    /**
     * Each run is one accepted name already split into tokens; key is what callers receive.
     */
    private class Tag(val key: String, val sport: Sport, val runs: List<List<String>>)

    /**
     * For example, "college football" becomes a single run of two tokens.
     */
    private fun tag(key: String, sport: Sport, vararg names: String): Tag =
        Tag(key, sport, names.map { TextNormalizer.tokens(it) })

    private val TAGS = listOf(
        tag("nfl", Sport.AmericanFootball, "nfl", "national football league"),
        tag(
            "ncaaf", Sport.AmericanFootball, "ncaaf", "cfb", "college football", "ncaa football",
        ),
        tag("nba", Sport.Basketball, "nba", "national basketball association"),
        tag("wnba", Sport.Basketball, "wnba"),
        tag(
            "ncaab", Sport.Basketball, "ncaab", "ncaam", "ncaaw", "cbb", "college basketball",
            "ncaa basketball", "ncaa mens basketball", "ncaa womens basketball",
        ),
        tag("nhl", Sport.IceHockey, "nhl", "national hockey league"),
        tag("mlb", Sport.Baseball, "mlb", "major league baseball"),
        tag("epl", Sport.Soccer, "epl", "premier league"),
        tag("ucl", Sport.Soccer, "ucl", "champions league"),
        tag("uel", Sport.Soccer, "uel", "europa league"),
        tag("laliga", Sport.Soccer, "laliga", "la liga"),
        tag("bundesliga", Sport.Soccer, "bundesliga"),
        tag("seriea", Sport.Soccer, "serie a"),
        tag("ligue1", Sport.Soccer, "ligue 1"),
        tag("efl", Sport.Soccer, "efl"),
        tag("mls", Sport.Soccer, "mls", "major league soccer"),
    )

    // tag -> its sport, to check "is the league of the same sport".
    private val SPORT_OF = TAGS.associate { it.key to it.sport }

    /**
     * A tag is reported once even when several of its names match, e.g. tokens holding both "nba"
     * and "national basketball association" give {"nba"}.
     */
    fun of(tokens: List<String>): Set<String> = TAGS
        .filter { tag -> tag.runs.any { tokens.containsRun(it) } }
        .map { it.key }
        .toSet()

    /**
     * Union over the name and every alias; a league with no recognised names yields an empty set.
     */
    fun of(league: League): Set<String> = (listOf(league.name) + league.aliases)
        .flatMapTo(mutableSetOf()) { of(TextNormalizer.tokens(it)) }

    /**
     * Whether the tags [found] contradict the league's tags [league]. With no found tags, or
     * with a tag in common, there is no conflict; if the league has tags of its own and none is
     * shared, it is a conflict. If the league has no tags, it is a conflict only when no
     * found tag belongs to the sport [sport].
     */
    fun conflict(found: Set<String>, league: Set<String>, sport: Sport): Boolean = when {
        found.isEmpty() -> false
        found.any { it in league } -> false
        // Example: found {"nba"} with league {"nfl"} is a conflict, while found {"nba"}, an empty
        // league set and Basketball is not, because SPORT_OF maps "nba" to Basketball.
        league.isNotEmpty() -> true
        else -> found.none { SPORT_OF[it] == sport }
    }

    /** Agrees (by at least one tag) with [league]. */
    fun agrees(found: Set<String>, league: Set<String>): Boolean = found.any { it in league }
}
