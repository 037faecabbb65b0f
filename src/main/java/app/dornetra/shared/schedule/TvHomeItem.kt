/*
 * Carries one event's data for a TV home entry; only eventId can be read outside the class.
 */
package app.dornetra.shared.schedule

import app.dornetra.shared.model.TeamColours
import kotlin.time.Instant

/**
 * Private properties still count in the generated equals, hashCode and copy, so items sharing an
 * eventId can differ.
 */
data class TvHomeItem(
    val eventId: String,
    private val title: String,
    private val description: String,
    private val live: Boolean,
    private val start: Instant,
    private val end: Instant,
    private val leagueId: String,
    private val homeId: String?,
    private val awayId: String?,
    private val homeColours: TeamColours?,
    private val awayColours: TeamColours?,
    private val homeName: String?,
    private val awayName: String?,
    private val leagueName: String,
)
