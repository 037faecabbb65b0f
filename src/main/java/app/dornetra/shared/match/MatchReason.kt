/*
 * Enumerates the grounds for matching a channel to an event: guide data, the channel name, a live
 * mark, or a user pick.
 */
package app.dornetra.shared.match

/** Why a channel was matched to an event. */
enum class MatchReason {
    GuideBothTeams,
    GuideBothTeamsInDescription,
    GuideEventName,
    GuideEventNameInDescription,
    GuideOneTeamAndCompetition,
    GuideOneTeam,
    ChannelNameBothTeams,
    ChannelNameEventName,
    ChannelNameOneTeam,
    MarkedLive,
    PickedByUser,
}
