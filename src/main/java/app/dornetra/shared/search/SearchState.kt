package app.dornetra.shared.search

/**
 * The search screen's state as plain data.
 *
 * [submitted] is the query [results] belong to.
 */
data class SearchState(
    val query: String = "",
    val results: SearchResults = SearchResults(),
    val submitted: String = "",
    val loading: Boolean = false,
    val error: String? = null,
)
