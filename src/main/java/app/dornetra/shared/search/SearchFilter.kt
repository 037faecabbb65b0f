package app.dornetra.shared.search

/** Which result kinds the search screen shows. */
enum class SearchFilter { All, Games, Teams, Players, Leagues }
