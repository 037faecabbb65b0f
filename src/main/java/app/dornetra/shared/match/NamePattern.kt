/*
 * Checks token lists against an event's phrases, with findAny also accepting weak phrases; without
 * prunes phrases but never empties a non-empty strong list.
 */
package app.dornetra.shared.match

/**
 * Phrases one event is referred to by. [findStrong] tries the [strong] phrases only;
 * [findAny] also tries the [weak] ones.
 */
class NamePattern(
    val strong: List<List<String>>,
    val weak: List<List<String>> = emptyList(),
) {
    fun findStrong(tokens: List<String>): Boolean = strong.any { tokens.containsRun(it) }

    fun findAny(tokens: List<String>): Boolean = findStrong(tokens) || weak.any { tokens.containsRun(it) }

    /** Earliest position any phrase of this pattern appears at, or -1 if none does. */
    fun indexIn(tokens: List<String>): Int {
        // Negative results mean not found and are dropped; results 4, -1, 2 give 2.
        val candidates = (strong + weak).map { tokens.indexOfRun(it) }.filter { it >= 0 }
        return candidates.minOrNull() ?: -1
    }

    /** The pattern with the given phrases removed; the strong phrases stay if all of them would go. */
    fun without(drop: Set<List<String>>): NamePattern {
        if (drop.isEmpty()) return this
        val s = strong - drop
        // Keeping the original strong list keeps isEmpty false unless strong started empty.
        return NamePattern(if (s.isEmpty()) strong else s, weak - drop)
    }

    /**
     * Weak phrases alone still count as empty.
     */
    fun isEmpty(): Boolean = strong.isEmpty()
}
