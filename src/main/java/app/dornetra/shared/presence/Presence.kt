package app.dornetra.shared.presence

/**
 * Publishes what the user is watching, and clears it.
 */
interface Presence {
    /** Publish that this is what is on the screen now. */
    fun show(watching: Watching)

    /** Clear the status — the user is not looking. */
    fun clear()
}
