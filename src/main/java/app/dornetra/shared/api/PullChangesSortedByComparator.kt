/*
 * Orders pairs ascending by their Long first element; the second element is ignored.
 */
package app.dornetra.shared.api

import kotlin.comparisons.compareValues

internal class PullChangesSortedByComparator : Comparator<Pair<Long, *>> {
  override fun compare(a: Pair<Long, *>, b: Pair<Long, *>): Int = compareValues(a.first, b.first)
}
