/*
 * Compares search results by name alone, the same rule as the players comparator.
 */
package app.dornetra.shared.api

import kotlin.comparisons.compareValues

internal class TeamsSortedByComparator : Comparator<SearchResult> {
  override fun compare(a: SearchResult, b: SearchResult): Int = compareValues(a.name, b.name)
}
