/*
 * Stores the user's group-list preferences as an immutable serializable value whose updates return
 * copies. Arranging lists the saved names first and then the remaining groups, and moving arranges
 * against the full list before saving the result as the new order.
 */
package app.dornetra.shared.match

import kotlinx.serialization.Serializable

/**
 * The user's arrangement of the guide's group list:
 * - [order]    — manual order by group name; groups not listed follow in
 *   their given order.
 * - [hidden]   — groups marked hidden.
 * - [locked]   — groups marked locked.
 * - [guideOffsets] — per-group guide-time override in minutes; 0 clears the
 *   entry.
 *
 * Fields missing from a stored blob decode to their defaults.
 */
@Serializable
data class GroupPrefs(
    val order: List<String> = emptyList(),
    val hidden: Set<String> = emptySet(),
    val locked: Set<String> = emptySet(),
    val guideOffsets: Map<String, Int> = emptyMap(),
) {
    /**
     * Zero removes the key rather than storing it, so the map holds only nonzero overrides.
     */
    fun withGuideOffset(guideId: String, minutes: Int): GroupPrefs =
        copy(
            guideOffsets = if (minutes == 0) guideOffsets - guideId
            else guideOffsets + (guideId to minutes),
        )

    /** [order] applied: known groups in the saved arrangement followed by the
     *  remaining groups in their given order. */
    fun arrange(groups: List<String>): List<String> {
        val known = groups.toSet()
        // Saved names that are no longer among the groups drop out, so order [b, x, a] with groups
        // [a, b, c] gives [b, a].
        val placed = order.filter { it in known }
        val rest = groups.filter { it !in placed.toSet() }
        // Unplaced groups keep their given order; here that is [c], giving [b, a, c].
        return placed + rest
    }

    /** Moves [group] by [by] positions within the arranged list. */
    fun move(all: List<String>, group: String, by: Int): GroupPrefs =
        copy(order = moved(arrange(all), group, by))
}
