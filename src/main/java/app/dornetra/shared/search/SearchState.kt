package app.dornetra.shared.search

/**
 * The search screen's state as plain data.
 *
 * [answered] is the query [results] belong to.
 */
data class SearchState(
    val query: String = "",
    val results: SearchResults = SearchResults(),
    val answered: String = "",
    val searching: Boolean = false,
    val error: String? = null,
)
