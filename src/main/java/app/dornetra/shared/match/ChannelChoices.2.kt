/*
 * Pure helpers for moving a list entry and hashing a lock code.
 */
package app.dornetra.shared.match

import app.dornetra.shared.playlist.M3uSource

// ---- pure helpers ------------------------------------------------------------

/** [item] moved [by] places within [list], clamped to the ends; unchanged if absent or [by] is 0. */
fun <T> moved(list: List<T>, item: T, by: Int): List<T> {
    val index = list.indexOf(item)
    if (index < 0 || by == 0) return list
    // Clamped: moving a in [a, b, c] by 5 gives target 2, so [b, c, a].
    val target = (index + by).coerceIn(0, list.lastIndex)
    return list.toMutableList().apply { removeAt(index); add(target, item) }
}

/**
 * Trimming makes codes that differ only in outer whitespace hash alike.
 */
private fun codeHash(code: String): String = M3uSource.hash("dornetra-lock:" + code.trim())
