/*
 * Pairs the profile list with the id of the active profile.
 */
package app.dornetra.shared.api

/**
 * The household's profiles and which one is active.
 *
 * [active] is the profile whose id matches `activeId`, or null if none does.
 */
data class ProfileList(
    val profiles: List<Profile>,
    val activeId: String,
) {
    /**
     * Recomputed on every read; with duplicate ids, the earliest matching profile wins.
     */
    val active: Profile? get() = profiles.firstOrNull { it.id == activeId }
}
