package app.dornetra.shared.catchup

/** Résultat d'une recherche de rejeu, ou pourquoi elle n'obtient rien. */
sealed interface CatchUpSearch {
    /** Le match est rejouable depuis ces chaînes (ordre préféré d'abord). */
    data class Found(val recordings: List<Recording>) : CatchUpSearch

    /** Aucune des chaînes suivies ne propose la moindre archive. */
    data object NoArchive : CatchUpSearch

    /**
     * Les chaînes ont une archive, mais pas assez longue pour remonter jusqu'au match ; [days] est la plus
     * longue archive disponible.
     */
    data class TooOld(val days: Int) : CatchUpSearch

    /** Des chaînes à archive : aucune n'a joué le match. */
    data object NotFound : CatchUpSearch
}
