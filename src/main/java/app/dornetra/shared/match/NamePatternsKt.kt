/*
 * Token-level phrase search, where containsRun only reports whether indexOfRun found a start
 * index.
 */
@file:JvmName("NamePatternsKt")

package app.dornetra.shared.match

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
