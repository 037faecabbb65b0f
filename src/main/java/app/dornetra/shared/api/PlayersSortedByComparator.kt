/*
 * Orders search results by name in natural order; equal names compare as zero.
 */
package app.dornetra.shared.api

import kotlin.comparisons.compareValues

internal class PlayersSortedByComparator : Comparator<SearchResult> {
  override fun compare(a: SearchResult, b: SearchResult): Int = compareValues(a.name, b.name)
}
