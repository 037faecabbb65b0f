/*
 * Scores every channel against a sports event in two ways: by the channel's own name, and, when
 * the channel has an EPG id, by guide programmes airing 5 to 45 minutes after the start. For each
 * channel the higher Scored result is kept. Channel tokens, quality, time-shift flag and league
 * tags are computed once in the constructor. Programme tokens are computed on first use and then
 * cached, and the cache is shared by every later match call. match strips the tokens both teams
 * share, drops channels whose league tags conflict, subtracts 30 from time-shifted channels, keeps
 * scores of 40 or more, and sorts the result.
 */
package app.dornetra.shared.match

import app.dornetra.shared.epg.EpgIndex
import app.dornetra.shared.epg.Programme
import app.dornetra.shared.model.Sport
import app.dornetra.shared.model.SportsEvent
import app.dornetra.shared.text.TextNormalizer
import kotlin.time.Duration.Companion.minutes

/**
 * Finds the channels that carry an event. Two lookups are combined:
 *
 * - **Channel-name matching** covers every channel, with or without EPG.
 * - **Guide matching** scores the programmes of channels that have an EPG id.
 *
 * The better of the two scores wins for each channel.
 */
class GameChannelMatcher(
    channels: List<Channel>,
    private val epg: EpgIndex,
) {
    /**
     * Per-channel data computed once, so match never re-tokenizes channel names or groups for each
     * event.
     */
    private class IndexedChannel(
        val channel: Channel,
        val tokens: List<String>,
        val quality: Quality,
        val timeShifted: Boolean,
        /** Tags from the channel name *and* its group. See [LeagueTags]. */
        val tags: Set<String>,
    )

    /**
     * Built eagerly from the constructor list; its order doesn't matter because match sorts its
     * output.
     */
    private val indexed = channels.map { channel ->
        val tokens = TextNormalizer.tokens(channel.matchName)
        // The group often names the league or broadcaster when the channel name doesn't.
        IndexedChannel(
            channel = channel,
            tokens = tokens,
            quality = qualityOf(channel.matchName),
            timeShifted = TIME_SHIFT.containsMatchIn(channel.matchName),
            tags = LeagueTags.of(tokens) + channel.group?.let { LeagueTags.of(TextNormalizer.tokens(it)) }.orEmpty(),
        )
    }

    /**
     * Returns only channels that score at least 40 after the time-shift penalty, with scores
     * capped at 100 and sorted best first.
     */
    fun match(event: SportsEvent): List<ChannelMatch> {
        val sport = event.league.sport

        // Tokens both teams share can't tell them apart, so they're dropped from each.
        val rawTeams = event.participants.take(2).map { NamePatterns.team(it, sport) }.filterNot { it.isEmpty() }
        // Shared tokens are stripped only when exactly two non-empty team patterns exist; a lone
        // team keeps all its tokens.
        val teams = if (rawTeams.size == 2) {
            val shared = rawTeams[0].let { it.strong + it.weak }.toSet()
                .intersect(rawTeams[1].let { it.strong + it.weak }.toSet())
            rawTeams.map { it.without(shared) }
        } else rawTeams

        val eventLeagueTags = LeagueTags.of(event.league)
        val leaguePattern = NamePatterns.league(event.league)
        // The event-name pattern is built only when no team pattern survives; otherwise it is an
        // empty pattern, which both scorers skip through isEmpty.
        val eventNamePattern = if (teams.isEmpty()) NamePatterns.eventName(event.name) else NamePattern(emptyList())

        // Guide programmes between 5 and 45 minutes after the start.
        val windowFrom = event.start + 5.minutes
        val windowTo = event.start + 45.minutes

        val matches = mutableListOf<ChannelMatch>()
        for (item in indexed) {
            // A disjoint league set is a hard "no".
            if (LeagueTags.conflict(item.tags, eventLeagueTags, sport)) continue
            // leagueAgrees only changes scoreName's weak-names case: 65 versus 55, and whether
            // nickname sports may match at all.
            val leagueAgrees = LeagueTags.agrees(item.tags, eventLeagueTags)
            var best = scoreName(item.tokens, teams, eventNamePattern, leagueAgrees, sport)

            val epgId = item.channel.epgChannelId
            if (epgId != null) {
                for (programme in epg.programmes(epgId, windowFrom, windowTo)) {
                    // A null candidate means the programme is a repeat, has conflicting league
                    // tags, or hit no rule.
                    val candidate = scoreProgramme(programme, teams, leaguePattern, eventNamePattern, eventLeagueTags, sport) ?: continue
                    // Strictly better than the current best, not merely not-worse.
                    if (best == null || candidate.score > best.score) best = candidate
                }
            }
            // Neither the name nor any guide programme matched, so the channel is left out
            // entirely.
            if (best == null) continue

            // The penalty pushes weaker hits below the 40 floor: 75 becomes 45 and is kept, while
            // 65 becomes 35 and is dropped.
            val timeShiftPenalty = if (item.timeShifted) -30 else 0
            val score = best.score + timeShiftPenalty
            if (score < 40) continue

            matches += ChannelMatch(
                channel = item.channel,
                score = score.coerceAtMost(100),
                reasons = best.reasons,
                programme = best.programme,
                quality = item.quality,
            )
        }

        // Ties go to the higher quality rank, then the shorter name, then alphabetical order, so
        // equal scores still sort the same way every time.
        matches.sortWith(
            compareByDescending<ChannelMatch> { it.score }
                .thenByDescending { it.quality.rank }
                .thenBy { it.channel.matchName.length }
                .thenBy { it.channel.matchName },
        )
        return matches
    }

    /**
     * programme stays null for name-based scores; only guide scores carry the Programme they came
     * from.
     */
    private class Scored(val score: Int, val reasons: Set<MatchReason>, val programme: Programme?)

    private fun scoreName(
        t: List<String>,
        teams: List<NamePattern>,
        eventNamePattern: NamePattern,
        leagueAgrees: Boolean,
        sport: Sport,
    ): Scored? {
        if (teams.size == 2) {
            val first = teams[0].indexIn(t)
            val second = teams[1].indexIn(t)
            if (first >= 0 && second >= 0) {
                // A strong hit for either team, with both teams present, is trusted outright
                // whatever their order or separator.
                if (teams[0].findStrong(t) || teams[1].findStrong(t)) {
                    return Scored(75, setOf(MatchReason.ChannelNameBothTeams), null)
                }
                // Only weak team names are present: a versus token must sit between them, and for
                // nickname sports the league must also agree.
                if (t.subList(minOf(first, second), maxOf(first, second)).any { it in Versus } &&
                    (leagueAgrees || sport !in NamePatterns.NICKNAME_SPORTS)
                ) {
                    // Reaching this line needs a versus token between the two weak hits; agreeing
                    // league tags add 10.
                    return Scored(
                        if (leagueAgrees) 65 else 55,
                        setOf(MatchReason.ChannelNameBothTeams), null,
                    )
                }
            }
            // One team: must be a strong pattern, with a versus token and a placeholder token
            // (tbc/tba/tbd) on the same channel name.
            val oneTeamStrong = teams[0].findStrong(t) || teams[1].findStrong(t)
            // For example, a name of one strong team, "v" and "tbc" scores 45, which a time-shift
            // penalty would drop to 15.
            if (oneTeamStrong && t.any { it in Versus } && t.any { it in Placeholders }) {
                return Scored(45, setOf(MatchReason.ChannelNameOneTeam), null)
            }
        }

        /**
         * With one team the event-name pattern is empty, so scoreName always returns null;
         * one-team events can match only through the guide.
         */
        if (!eventNamePattern.isEmpty() && eventNamePattern.findStrong(t)) {
            return Scored(65, setOf(MatchReason.ChannelNameEventName), null)
        }
        return null
    }

    private fun scoreProgramme(
        p: Programme,
        teams: List<NamePattern>,
        league: NamePattern,
        eventNamePattern: NamePattern,
        eventLeagueTags: Set<String>,
        sport: Sport,
    ): Scored? {
        // Repeats are filtered before any scoring, so a replay never beats a live listing.
        val pt = tokensOf(p)
        if (pt.isRepeat) return null
        // Same disjoint league check, applied to the tags of the programme's headline.
        if (LeagueTags.conflict(pt.tags, eventLeagueTags, sport)) return null
        val headline = pt.headline
        // The Separator sits between the two fields so a multi-token pattern can't match the end
        // of the headline plus the start of the description.
        val fullText = headline + Separator + pt.description
        val reasons = linkedSetOf<MatchReason>()
        var score = 0

        if (teams.size == 2) {
            val titleA = teams[0].findAny(headline)
            val titleB = teams[1].findAny(headline)
            val titleStrong = teams[0].findStrong(headline) || teams[1].findStrong(headline)
            when {
                // Best guide case: both teams in the headline, at least one of them strong, scores
                // 80, or 85 when live.
                titleA && titleB && titleStrong -> {
                    score = 80; reasons += MatchReason.GuideBothTeams
                }
                else -> {
                    val descA = teams[0].findAny(fullText)
                    val descB = teams[1].findAny(fullText)
                    val descStrong = teams[0].findStrong(fullText) || teams[1].findStrong(fullText)
                    // Both teams found anywhere in headline or description, one of them strong,
                    // scores 65.
                    if (descA && descB && descStrong) {
                        score = 65; reasons += MatchReason.GuideBothTeamsInDescription
                    } else if (teams[0].findStrong(headline) || teams[1].findStrong(headline)) {
                        if (league.findStrong(fullText)) {
                            score = 55; reasons += MatchReason.GuideOneTeamAndCompetition
                        } else {
                            score = 35; reasons += MatchReason.GuideOneTeam
                        }
                    }
                }
            }
        } else if (teams.size == 1) {
            // A single team needs both a strong headline hit and the league name; there is no
            // lower tier.
            if (teams[0].findStrong(headline) && league.findStrong(fullText)) {
                score = 55; reasons += MatchReason.GuideOneTeamAndCompetition
            }
        } else if (!eventNamePattern.isEmpty()) {
            // The headline outranks the description: 70 against 55.
            if (eventNamePattern.findStrong(headline)) {
                score = 70; reasons += MatchReason.GuideEventName
            } else if (eventNamePattern.findStrong(pt.description)) {
                score = 55; reasons += MatchReason.GuideEventNameInDescription
            }
        }

        // Zero means no rule fired, and the live bonus is never applied to a non-match.
        if (score == 0) return null
        // Either the guide's live flag or a "live" headline token adds 5, for example 55 becomes
        // 60.
        if (p.live || "live" in headline) {
            score += 5
            reasons += MatchReason.MarkedLive
        }
        return Scored(score, reasons, p)
    }

    // Programmes appear under several channels sharing an EPG id, and `scoreProgramme` runs once per
    // (channel, programme) pair, so each programme's tokens are cached per Programme.
    private val programmeTokens = HashMap<Programme, ProgrammeTokens>()

    /**
     * The cache is keyed by Programme equality, and nothing removes entries once added.
     */
    private fun tokensOf(programme: Programme): ProgrammeTokens = programmeTokens.getOrPut(programme) {
        // The headline joins title and subtitle, so team names in either field count as headline
        // hits.
        val headlineTokens = TextNormalizer.tokens("${programme.title} ${programme.subTitle.orEmpty()}")
        val descriptionTokens = TextNormalizer.tokens(programme.description.orEmpty())
        // Any one signal marks a repeat: the guide flag, "(R)"-style title markers, a repeat word,
        // or the run "best of".
        ProgrammeTokens(
            headline = headlineTokens,
            description = descriptionTokens,
            isRepeat = programme.previouslyShown
                || REPEAT_MARKER.containsMatchIn(programme.title)
                || headlineTokens.any { it in RepeatWords }
                || headlineTokens.containsRun(listOf("best", "of")),
            tags = LeagueTags.of(headlineTokens),
        )
    }

    /**
     * Tokenized form of a Programme, built once in tokensOf and then reused from the cache.
     */
    private class ProgrammeTokens(
        val headline: List<String>,
        val description: List<String>,
        val isRepeat: Boolean,
        val tags: Set<String>,
    )

    companion object {
        /** A sentinel: won't occur in a token stream, so a pattern can't match across the two fields. */
        private val Separator = listOf("\u0000")

        /**
         * These tokens are compared against normalized channel names by scoreName only.
         */
        private val Versus = setOf("v", "at")
        private val Placeholders = setOf("tbc", "tba", "tbd")

        private val RepeatWords = setOf("replay", "replays", "highlights", "rerun", "repeat", "rpt", "classic",
            "classics", "rewind", "encore", "delayed", "review")

        private val REPEAT_MARKER = Regex("\\((R|Rpt|Repeat)\\)", RegexOption.IGNORE_CASE)
        /**
         * A plus sign, optional whitespace, then one digit from 1 to 9 at a word end: "+1" and "+
         * 2" match, "+0" and "+10" don't.
         */
        private val TIME_SHIFT = Regex("""\+\s?[1-9]\b""")

        /**
         * Tiers are checked from highest to lowest, so a name with both "uhd" and "hd" is UHD.
         */
        fun qualityOf(channelName: String): Quality {
            val t = TextNormalizer.tokens(channelName).toSet()
            return when {
                "4k" in t || "uhd" in t || "2160p" in t -> Quality.UHD
                "fhd" in t || "1080p" in t || "1080" in t -> Quality.FHD
                "hd" in t || "720p" in t -> Quality.HD
                "sd" in t || "lq" in t || "576p" in t || "480p" in t -> Quality.SD
                else -> Quality.Unknown
            }
        }
    }
}
