/*
 * Searches, filters and orders VOD items and picks which episode to play, taking accessor lambdas
 * so the same code serves movies, shows or any other item type. Search turns the query and each
 * title into tokens and keeps a title only when every query token prefixes one of its tokens. Each
 * survivor gets a rank from 0 to 3 and is sorted by rank, then by lowercased name. Episode
 * navigation flattens the seasons, in their given order, into one list and works by index within
 * it. upNext reads watch state through the supplied progress callback.
 */
package app.dornetra.shared.vod

import app.dornetra.shared.text.TextNormalizer

/**
 * The pure, provider-agnostic VOD library logic — search, recents, category filtering and episode
 * navigation. All functions are side-effect free.
 */
object Library {

    // Leading articles are ignored when ranking, so "bear" ranks "The Bear" as a whole-title match.
    private val ARTICLES = setOf("the", "a", "an")

    /**
     * Search [items] by a free-text [query].
     *
     * Every typed word must **prefix** some word of the title (so "bat" finds *Batman* and "dark k" finds
     * *The Dark Knight*); matching uses `startsWith`, never `contains`. Results **rank**: the whole title
     * typed is the best match, then a title that starts with the query, then a title whose first word
     * starts with the first typed word, then everything else; ties sort by name. The rank uses the title
     * without a leading article. At most [limit] results are returned.
     */
    fun <T> search(
        items: List<T>,
        query: String,
        limit: Int = 400,
        title: (T) -> VodTitle,
    ): List<T> {
        val q = TextNormalizer.tokens(query)
        // A query that yields no tokens returns nothing rather than matching every item.
        if (q.isEmpty()) return emptyList()
        // The tokens are rejoined with single spaces so the query can be compared with the title's
        // canonical form below.
        val rankPhrase = q.joinToString(" ")
        return items.asSequence()
            .mapNotNull { item ->
                val t = title(item)
                // Ranking and tie-breaking read t.name; nothing else from VodTitle is used here.
                val tokens = TextNormalizer.tokens(t.name)
                // Every typed word must prefix SOME word of the title — in any order, so both
                // "star wars" and "wars star" find it.
                if (!q.all { ty -> tokens.any { it.startsWith(ty) } }) return@mapNotNull null
                // Leading articles are dropped, e.g. "The Bear" becomes "bear", so the query
                // "bear" ranks 0. The size check counts the whole token list, so a one-word title
                // such as "The" keeps its word.
                val canon = tokens
                    .dropWhile { it in ARTICLES && tokens.size > 1 }.joinToString(" ")
                // Rank 2 tests the first raw token, not canon. For "The Dark Knight", the query
                // "dark" gets rank 1 from canon, while "knight" gets rank 3.
                val rank = when {
                    canon == rankPhrase -> 0             // whole title typed
                    canon.startsWith(rankPhrase) -> 1    // title starts with it
                    // The title's first word starts with the first typed word.
                    tokens.firstOrNull()?.startsWith(q.first()) == true -> 2
                    else -> 3
                }
                // The original name is kept for the tie-break sort, which lowercases it.
                Triple(item, rank, t.name)
            }
            .sortedWith(compareBy({ it.second }, { it.third.lowercase() }))
            .take(limit)
            .map { it.first }
            .toList()
    }

    /** "Recently added" — the newest [limit] by `added`; entries without one are dropped. */
    fun recentMovies(movies: List<Movie>, limit: Int = 400): List<Movie> =
        movies.filter { it.added != null }.sortedByDescending { it.added }.take(limit)

    /** "Recently added" shows — newest `updated` first; entries without one are dropped. */
    fun recentShows(shows: List<Show>, limit: Int = 400): List<Show> =
        shows.filter { it.updated != null }.sortedByDescending { it.updated }.take(limit)

    /**
     * Only the categories that actually contain one of [items] and have a non-blank name. Order mirrors
     * the given [categories] order.
     */
    fun <T> categoriesWithItems(
        categories: List<VodCategory>,
        items: List<T>,
        category: (T) -> String?,
    ): List<VodCategory> {
        // A set gives cheap membership tests; items whose category is null are skipped.
        val used = items.mapNotNullTo(HashSet()) { category(it) }
        return categories.filter { it.id in used && it.name.isNotBlank() }
    }

    /**
     * The episode after [episode] in catalogue order, flattening every season. Null for the series' final
     * episode or when [episode] is not part of [details].
     */
    fun nextEpisode(details: ShowDetails, episode: Episode): Episode? {
        val all = details.seasons.flatMap { it.episodes }
        // Matching is by id, so an equal-id episode object is still found; a missing one gives -1
        // and therefore null.
        val at = all.indexOfFirst { it.id == episode.id }
        // getOrNull returns null past the final episode instead of throwing.
        return if (at >= 0) all.getOrNull(at + 1) else null
    }

    /**
     * Where a Continue-Watching show row points the user: resume the most recently updated episode if it
     * is mid-watch, otherwise the episode after the last finished one, otherwise — nothing watched — the
     * series' opening episode. Null when the show has no episodes.
     *
     * The second field says whether that episode will resume mid-way.
     */
    fun upNext(
        details: ShowDetails,
        progress: (Episode) -> WatchEntry?,
    ): Pair<Episode, Boolean>? {
        val all = details.seasons.flatMap { it.episodes }
        if (all.isEmpty()) return null
        // This holds the flattened index and entry of the most recently updated eligible episode.
        var latest: Pair<Int, WatchEntry>? = null
        all.forEachIndexed { i, ep ->
            val e = progress(ep) ?: return@forEachIndexed
            // Entries flagged upNext are ignored. Because the comparison is strict, a tie on
            // updatedAtMs keeps the earlier episode in series order.
            if (!e.upNext && (latest == null || e.updatedAtMs > latest!!.second.updatedAtMs)) {
                latest = i to e
            }
        }
        val (lastIdx, e) = latest ?: return all.first() to false // nothing watched yet → series opener
        return when {
            // resumeAt is checked before finished, so an entry with both set resumes that episode
            // mid-way.
            e.resumeAt != null -> all[lastIdx] to true
            // Last finished → the one after it, or the same episode when it was the final one.
            e.finished -> (all.getOrNull(lastIdx + 1) ?: all[lastIdx]) to false
            else -> all[lastIdx] to false
        }
    }
}
