/*
 * Plain result record holding pushed and pulled counts and a set of rejected strings.
 */
package app.dornetra.shared.sync

public data class SyncOutcome(
    val pushed: Int,
    val pulled: Int,
    val rejected: Set<String>,
)
