/*
 * Turns team and league records into NamePatterns of strong and weak token lists, tokenizing every
 * name with TextNormalizer.tokens. team collects the name, aliases and their affix-free cores as
 * strong patterns. It then adds either a weak distinctive first word, for sports outside
 * NICKNAME_SPORTS, or a strong nickname plus a weak city, for sports inside it. league keeps
 * usable names and aliases, and eventName keeps a whole name of two or more tokens. All of them
 * share usable, which turns down a lone token shorter than four characters.
 */
package app.dornetra.shared.match

import app.dornetra.shared.model.League
import app.dornetra.shared.model.Sport
import app.dornetra.shared.model.Team
import app.dornetra.shared.text.TextNormalizer

/**
 * Derives [NamePattern]s from structured data — team/league records. Pure token
 * logic with no I/O.
 */
object NamePatterns {

    /** Club prefixes/suffixes that carry no identity (and would muddy the core). */
    private val CLUB_AFFIXES: Set<String> = setOf(
        "fc", "cf", "afc", "sc", "ac", "as", "ssc", "cd", "sd", "ud", "rc", "rcd",
        "ca", "cp", "sl", "fk", "sk", "bk", "if", "sv", "vfb", "vfl", "tsg", "bsc",
        "club", "calcio", "the", "de",
    )

    // Words that are too generic to identify a football club on their own. A
    // one-word football pattern built from one of these ("real", "sporting",
    // "athletic") matches a dozen unrelated clubs — so we only allow football
    // one-word patterns for longer, genuinely distinctive names.
    private val GENERIC_FIRST_WORDS: Set<String> = setOf(
        "real", "sporting", "athletic", "atletico", "racing", "union", "united",
        "olympique", "dynamo", "dinamo", "borussia", "inter", "internacional",
        "deportivo", "club", "royal", "young", "saint", "santa", "north", "south",
        "west", "east", "new", "manchester", "sheffield", "bristol", "nottingham",
    )

    /**
     * Builds a team's pattern from its name + aliases.
     *
     * For American-style sports ([NICKNAME_SPORTS]) a team is typically referred to
     * by its **nickname** ("Sabres") or its **city** ("Buffalo"), not the full
     * "Buffalo Sabres". So those get the nickname as a *strong* pattern and the
     * city as a *weak* one.
     */
    fun team(team: Team, sport: Sport): NamePattern {
        // LinkedHashSet keeps insertion order, so the name's pattern comes before alias patterns,
        // and it drops a token list that an alias repeats.
        val strong = LinkedHashSet<List<String>>()
        val weak = LinkedHashSet<List<String>>()

        // The name and every alias are strong patterns, and so is their core
        // without club affixes and pure numbers.
        for (name in listOf(team.name) + team.aliases) {
            val toks = TextNormalizer.tokens(name)
            if (toks.isEmpty()) continue
            strong += toks
            // Drops affixes and all-digit tokens, so tokens [fc, porto] give the core [porto].
            val core = toks.filterNot { it in CLUB_AFFIXES || it.all(Char::isDigit) }
            // core != toks skips a name with nothing stripped, since it is already added, and
            // usable keeps out short lone cores such as [bv] from [fc, bv].
            if (core.isNotEmpty() && core != toks && usable(core)) strong += core
        }

        // Football: a club's distinctive *first* word ("Tottenham" from "Tottenham
        // Hotspur") becomes a weak pattern. Short or generic first words ("Real",
        // "Inter", "Young") are skipped because they match too many unrelated clubs.
        if (sport !in NICKNAME_SPORTS) {
            val tokens = TextNormalizer.tokens(team.name).filterNot { it in CLUB_AFFIXES }
            val first = tokens.firstOrNull()
            // Needs two or more tokens left after affixes, so [tottenham, hotspur] yields weak
            // [tottenham], while [inter, milan] is skipped because "inter" is in
            // GENERIC_FIRST_WORDS.
            if (tokens.size >= 2 && first != null && first.length >= 5 && first !in GENERIC_FIRST_WORDS) {
                weak += listOf(first)
            }
        }

        if (sport in NICKNAME_SPORTS) {
            val tokens = TextNormalizer.tokens(team.name)
            if (tokens.size >= 2) {
                // The nickname is the longest alias that is a whole-word *suffix* of the
                // full name ("Buffalo Sabres" → "sabres"; "Chicago White Sox" → "white sox").
                val aliasTokens = team.aliases.map { TextNormalizer.tokens(it) }
                // The size limit excludes an alias equal to the full name, and maxByOrNull picks
                // the longest matching suffix.
                val aliasNick = aliasTokens
                    .filter { it.isNotEmpty() && it.size < tokens.size && tokens.takeLast(it.size) == it }
                    .maxByOrNull { it.size }
                // No such alias: take the two-word ending if it is a known two-word
                // nickname ("Red Sox", "Blue Jays"), otherwise the last word alone.
                val nickTokens = aliasNick
                    ?: if (tokens.takeLast(2).joinToString(" ") in TWO_WORD_NICKNAMES) tokens.takeLast(2) else tokens.takeLast(1)
                // For [chicago, white, sox] with no suffix alias, "white sox" is in
                // TWO_WORD_NICKNAMES, so the nickname is [white, sox].
                if (usable(nickTokens)) strong += nickTokens
                // The city is whatever comes before the nickname, here [chicago], and it stays
                // weak because cities are shared across sports.
                val cityTokens = tokens.dropLast(nickTokens.size)
                if (cityTokens.isNotEmpty()) weak += cityTokens
            }
        }
        // A list that is both weak and strong, such as a city also given as an alias, is kept only
        // as strong.
        return NamePattern(strong.toList(), weak.subtract(strong).toList())
    }

    /** A league's pattern (its name and aliases). */
    fun league(league: League): NamePattern {
        val strong = LinkedHashSet<List<String>>()
        for (name in listOf(league.name) + league.aliases) {
            val toks = TextNormalizer.tokens(name)
            if (toks.isNotEmpty() && usable(toks)) strong += toks
        }
        return NamePattern(strong.toList())
    }

    /**
     * A pattern from a free-form event name / fuzzy query ("Lakers Celtics"). The
     * whole name is one pattern — useful for fuzzy match.
     */
    fun eventName(name: String): NamePattern {
        val tokens = TextNormalizer.tokens(name)
        // A one-word name yields no pattern at all.
        return NamePattern(if (tokens.size >= 2) listOf(tokens) else emptyList())
    }

    /**
     * A multi-token list always passes, and a single token needs four or more characters, so
     * [nets] passes and [fc] fails.
     */
    private fun usable(tokens: List<String>): Boolean = tokens.size > 1 || tokens.singleOrNull()?.length?.let { it >= 4 } == true

    /** Sports whose teams are commonly referred to by nickname or city. */
    val NICKNAME_SPORTS: Set<Sport> = setOf(
        Sport.AmericanFootball, Sport.Basketball, Sport.IceHockey, Sport.Baseball,
    )

    /** Known two-word nicknames across the US leagues. */
    private val TWO_WORD_NICKNAMES: Set<String> = setOf(
        "red sox", "white sox", "blue jays", "maple leafs", "golden knights",
        "trail blazers", "blue jackets", "red wings", "red bulls",
    )
}

/*
 * Token-level phrase search, where containsRun only reports whether indexOfRun found a start
 * index.
 */

/**
 * Whole-word phrase containment over token lists: true when [run] appears as a
 * **contiguous token run** in this list. This prevents "jazz inside razzmatazz",
 * because containment is at token granularity, not substring.
 */
public fun List<String>.containsRun(run: List<String>): Boolean = indexOfRun(run) >= 0

/** The index of the first occurrence of [run] as a contiguous run, or -1. */
public fun List<String>.indexOfRun(run: List<String>): Int {
    // An empty run returns -1, so containsRun is false for it.
    if (run.isEmpty() || run.size > size) return -1
    // The last start is size - run.size, which keeps this[start + k] in bounds.
    outer@ for (start in 0..(size - run.size)) {
        for (k in run.indices) if (this[start + k] != run[k]) continue@outer
        return start
    }
    return -1
}
