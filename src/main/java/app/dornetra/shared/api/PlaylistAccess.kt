package app.dornetra.shared.api

/**
 * Which playlists a profile may watch — the other half of what [ProfileChange] can set.
 *
 * A sealed shape rather than a nullable list, because "can see everything" and "can see
 * these two" are different facts that a `List?` would let a caller conflate with
 * "oops, didn't fill it in."
 */
sealed interface PlaylistAccess {
    /** No restriction. */
    data object All : PlaylistAccess

    /** Only these playlists. */
    data class Only(val ids: List<String>) : PlaylistAccess
}
