/*
 * Carries one event's data for a TV home entry.
 */
package app.dornetra.shared.schedule

import app.dornetra.shared.model.TeamColours
import kotlin.time.Instant

/**
 * All properties count in the generated equals, hashCode and copy, so items sharing an eventId can
 * differ.
 */
data class TvHomeItem(
    val eventId: String,
    val title: String,
    val description: String,
    val live: Boolean,
    val start: Instant,
    val end: Instant,
    val leagueId: String,
    val homeId: String?,
    val awayId: String?,
    val homeColours: TeamColours?,
    val awayColours: TeamColours?,
    val homeName: String?,
    val awayName: String?,
    val leagueName: String,
)
