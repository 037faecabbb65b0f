/*
 * Supplies a fixed, fictional sports catalogue for demo mode, plus a schedule computed from a
 * caller-supplied instant. Leagues and teams are private values built once. The public follows,
 * teams, leagues, leagueTeams and squads, and every event from schedule, point to those same
 * objects, so a team found through any of them is the identical instance. The object keeps no
 * mutable state, and schedule depends only on its argument.
 */
package app.dornetra.shared.demo

import app.dornetra.shared.model.EventStatus
import app.dornetra.shared.model.Follow
import app.dornetra.shared.model.FollowKind
import app.dornetra.shared.model.League
import app.dornetra.shared.model.Score
import app.dornetra.shared.model.Sport
import app.dornetra.shared.model.SportsEvent
import app.dornetra.shared.model.Team
import app.dornetra.shared.model.TeamColours
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.hours
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

/**
 * Fictional sample data for demo mode: leagues, teams, follows, squads and a
 * schedule anchored to the current hour. Every id is an opaque `demo`-prefixed
 * string.
 */
public object DemoData {

    /** Handles treated as already taken in demo mode. */
    public val takenHandles: Set<String> = setOf("sam", "alex", "maya")

    /**
     * Leagues are built positionally: id, display name, sport, and then a list of short strings as
     * the fourth argument.
     */
    private val coastalLeague = League("demo-l-coastal", "Coastal League", Sport.Soccer, listOf("CL"))
    private val metroLeague = League("demo-l-metro", "Metro Football League", Sport.AmericanFootball, listOf("MFL"))
    /**
     * Formula Beam passes no fourth argument, so it takes League's default for that slot. It has
     * no entry in leagueTeams, and its only event has an empty teams list, yet it is one of the
     * follows.
     */
    private val formulaBeam = League("demo-l-formula", "Formula Beam", Sport.Motorsport)

    /**
     * The Harbor City id, name, aliases and colours are copied field by field into the team Follow
     * below, so a change here flows into that follow.
     */
    private val harborCity = Team(
        id = "demo-t-harbor", name = "Harbor City FC", aliases = listOf("Harbor"),
        colours = TeamColours(primary = 0x7A1F2B, secondary = 0xE2B33C),
    )
    /**
     * Northgate has one player in squads, while Ridgeport and Saltmarsh have no squads entry at
     * all.
     */
    private val northgate = Team(
        id = "demo-t-northgate", name = "Northgate United", aliases = listOf("Northgate Utd"),
        colours = TeamColours(primary = 0x0E4D92, secondary = 0xFFFFFF),
    )
    /**
     * The alias is an ASCII spelling of a name that contains an accented letter.
     */
    private val ridgeport = Team(
        id = "demo-t-ridgeport", name = "Atlético Ridgeport", aliases = listOf("Atleti Ridgeport"),
        colours = TeamColours(primary = 0xC8102E, secondary = 0xFFFFFF),
    )
    /**
     * Saltmarsh and the teams after it have empty alias lists rather than null.
     */
    private val saltmarsh = Team(
        id = "demo-t-saltmarsh", name = "Saltmarsh Rovers", aliases = emptyList(),
        colours = TeamColours(primary = 0x0F7B5A, secondary = 0xFFFFFF),
    )
    /**
     * Hawks and Bears make up metroLeague, and neither they nor that league appear in follows.
     */
    private val hawks = Team(
        id = "demo-t-hawks", name = "Riverton Hawks", aliases = emptyList(),
        colours = TeamColours(primary = 0x1B1B1B, secondary = 0xF2A900),
    )
    /**
     * Bears has no squads entry, so lookups by its id in squads return null.
     */
    private val bears = Team(
        id = "demo-t-bears", name = "Lakeshore Bears", aliases = emptyList(),
        colours = TeamColours(primary = 0x0B2265, secondary = 0xA5ACAF),
    )

    /** The pre-filled follows list: one team (with aliases and colours) and two leagues. */
    public val follows: List<Follow> = listOf(
        Follow(
            id = harborCity.id,
            kind = FollowKind.Team,
            name = harborCity.name,
            colours = harborCity.colours,
            aliases = harborCity.aliases,
        ),
        Follow(id = coastalLeague.id, kind = FollowKind.League, name = coastalLeague.name),
        Follow(id = formulaBeam.id, kind = FollowKind.League, name = formulaBeam.name),
    )

    /**
     * These three values sit below follows but must stay above teams, leagues and leagueTeams,
     * because the object's properties are initialised in source order.
     */
    private val hoopline = League("demo-l-hoopline", "Hoopline Basketball", Sport.Basketball, listOf("HBL"))
    /**
     * Bay City has a squads entry, but Summit does not.
     */
    private val baycity = Team(
        id = "demo-t-baycity", name = "Bay City Comets", aliases = emptyList(),
        colours = TeamColours(primary = 0x552583, secondary = 0xFDB927),
    )
    /**
     * Summit and Bay City play each other in all three Hoopline events, with home and away order
     * swapped in demo-e9.
     */
    private val summit = Team(
        id = "demo-t-summit", name = "Summit Peaks", aliases = emptyList(),
        colours = TeamColours(primary = 0x006BB6, secondary = 0xF58426),
    )

    /** Every demo team. */
    public val teams: List<Team> = listOf(
        harborCity, northgate, ridgeport, saltmarsh,
        hawks, bears,
        baycity, summit,
    )

    /** Every demo league. */
    public val leagues: List<League> = listOf(coastalLeague, metroLeague, hoopline, formulaBeam)

    /** Teams per league id. Every entry is also in [teams]. */
    public val leagueTeams: Map<String, List<Team>> = mapOf(
        coastalLeague.id to listOf(harborCity, northgate, ridgeport, saltmarsh),
        metroLeague.id to listOf(hawks, bears),
        hoopline.id to listOf(baycity, summit),
    )

    /** Sample roster per team id, as (id, fullName, position) rows. */
    public val squads: Map<String, List<Triple<String, String, String>>> = mapOf(
        harborCity.id to listOf(
            Triple("demo-p-okafor", "Tomi Okafor", "Forward"),
            Triple("demo-p-lindqvist", "Erik Lindqvist", "Midfielder"),
            Triple("demo-p-mendes", "Rui Mendes", "Goalkeeper"),
        ),
        northgate.id to listOf(Triple("demo-p-hale", "Callum Hale", "Defender")),
        hawks.id to listOf(
            Triple("demo-p-brooks", "Jalen Brooks", "Quarterback"),
            Triple("demo-p-ortiz", "Marco Ortiz", "Wide receiver"),
        ),
        baycity.id to listOf(Triple("demo-p-reed", "Avery Reed", "Guard")),
    )

    /**
     * Ten fixtures anchored to the start of the current hour, so the result is
     * deterministic for a given `now`.
     */
    public fun schedule(now: Instant): List<SportsEvent> {
        // Integer division drops the minutes, seconds and nanoseconds. For example, epochSeconds
        // 7_265 gives 7_265 / 3600 = 2, and 2 * 3600 = 7_200. Every now within the same hour
        // therefore yields identical start times.
        val hour = Instant.fromEpochSeconds(now.epochSeconds / 3600 * 3600)
        // The list is not in start-time order: demo-e5 is the oldest but sits fifth, and demo-e8
        // is the earliest live game but sits eighth. Only demo-e1, demo-e2, demo-e5 and demo-e8
        // set status and score; the others take SportsEvent's defaults. Statuses are fixed
        // whatever the clock says. With now at 14:50, hour is 14:00. demo-e1 then starts at 13:30
        // and demo-e8 at 13:20, both marked Live. demo-e3 starts at 16:00, and demo-e5 starts two
        // days earlier at 11:00.
        return listOf(
            // --- Live now ---
            SportsEvent(
                id = "demo-e1", league = coastalLeague, name = "Harbor City FC vs Northgate United",
                participants = listOf(harborCity, northgate), start = hour - 30.minutes,
                status = EventStatus.Live, score = Score(1, 0),
            ),
            SportsEvent(
                id = "demo-e2", league = metroLeague, name = "Riverton Hawks at Lakeshore Bears",
                participants = listOf(hawks, bears), start = hour - 15.minutes,
                status = EventStatus.Live, score = Score(7, 3),
            ),
            // --- Upcoming later today ---
            SportsEvent(
                id = "demo-e3", league = formulaBeam, name = "Coastal Grand Prix",
                participants = emptyList(), start = hour + 2.hours,
            ),
            SportsEvent(
                id = "demo-e4", league = coastalLeague, name = "Atlético Ridgeport vs Saltmarsh Rovers",
                participants = listOf(ridgeport, saltmarsh), start = hour + 3.hours,
            ),
            // --- Recent: a finished result ---
            SportsEvent(
                id = "demo-e5", league = coastalLeague, name = "Atlético Ridgeport vs Harbor City FC",
                participants = listOf(ridgeport, harborCity), start = hour - 2.days - 3.hours,
                status = EventStatus.Finished, score = Score(2, 2),
            ),
            // --- Further out ---
            SportsEvent(
                id = "demo-e6", league = coastalLeague, name = "Harbor City FC vs Saltmarsh Rovers",
                participants = listOf(harborCity, saltmarsh), start = hour + 3.days + 2.hours,
            ),
            SportsEvent(
                id = "demo-e7", league = coastalLeague, name = "Northgate United vs Harbor City FC",
                participants = listOf(northgate, harborCity), start = hour + 6.days + 4.hours,
            ),
            // --- Basketball: one live game, two upcoming ---
            SportsEvent(
                id = "demo-e8", league = hoopline, name = "Bay City Comets vs Summit Peaks",
                participants = listOf(baycity, summit), start = hour - 40.minutes,
                status = EventStatus.Live, score = Score(58, 61),
            ),
            SportsEvent(
                id = "demo-e9", league = hoopline, name = "Summit Peaks vs Bay City Comets",
                participants = listOf(summit, baycity), start = hour + 1.days + 2.hours,
            ),
            SportsEvent(
                id = "demo-e10", league = hoopline, name = "Bay City Comets vs Summit Peaks",
                participants = listOf(baycity, summit), start = hour + 4.days + 1.hours,
            ),
        )
    }
}
