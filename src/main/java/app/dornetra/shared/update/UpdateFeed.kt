/*
 * Decides whether an offered release version is newer than the running one.
 */
package app.dornetra.shared.update

/**
 * True when [candidate] is a strictly newer version than [current].
 *
 * Both sides compare as strict versions ([Version.parse]). Returns
 * false when [candidate] cannot be parsed, and true when only
 * [current] cannot be parsed.
 */
public fun isNewer(
    candidate: String,
    current: String,
): Boolean {
    val latest = Version.parse(candidate) ?: return false
    // An unparseable running version counts as older, so any parseable candidate is reported
    // newer.
    val running = Version.parse(current) ?: return true
    return latest > running
}
