package app.dornetra.shared.catchup

/** The result of a catch-up search, or why it finds nothing. */
sealed interface CatchUpSearch {
    /** The game can be replayed from these channels (preferred order first). */
    data class Found(val recordings: List<Recording>) : CatchUpSearch

    /** None of the channels offers any archive at all. */
    data object NoArchive : CatchUpSearch

    /**
     * The channels have an archive, but not long enough to reach back to the game; [days] is the
     * longest archive available.
     */
    data class TooOld(val days: Int) : CatchUpSearch

    /** Channels with archive: none of them played the game. */
    data object NotFound : CatchUpSearch
}
