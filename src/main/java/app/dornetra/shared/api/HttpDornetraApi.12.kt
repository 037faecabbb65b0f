/*
 * Converts the backend's generated API models into the app's own model types, and turns sign-in
 * error codes into localised text. Each private extension maps one generated type. Larger mappers,
 * such as those for events, follows and search results, call the smaller ones for kinds, colours
 * and sports. Data therefore flows from a generated object through these helpers into a shared
 * model. Entity kinds and follow kinds are mapped in both directions.
 */
package app.dornetra.shared.api

import app.dornetra.shared.api.generated.models.Colours
import app.dornetra.shared.api.generated.models.EntityKind
import app.dornetra.shared.api.generated.models.Playlist
import app.dornetra.shared.api.generated.models.Settings
import app.dornetra.shared.api.generated.models.SportsEntity
import app.dornetra.shared.chat.ChatProfile
import app.dornetra.shared.i18n.Message
import app.dornetra.shared.i18n.Messages
import app.dornetra.shared.model.EventStatus
import app.dornetra.shared.model.Follow
import app.dornetra.shared.model.FollowKind
import app.dornetra.shared.model.League
import app.dornetra.shared.model.Score
import app.dornetra.shared.model.Sport
import app.dornetra.shared.model.SportsEvent
import app.dornetra.shared.model.TeamColours
import app.dornetra.shared.settings.AppSettings
import app.dornetra.shared.storage.PlaylistKind
import app.dornetra.shared.storage.StoredPlaylist

/** Localised sign-in failure text for an HTTP [status] and server error [code]. */
fun signInMessage(status: Int, code: String?): String = when (code) {
    "INVALID_OTP" -> Messages.text(Message.OTP_INVALID)
    "OTP_EXPIRED" -> Messages.text(Message.OTP_EXPIRED)
    "TOO_MANY_ATTEMPTS" -> Messages.text(Message.OTP_TOO_MANY)
    else -> when {
        // This branch is reached only for codes other than the three OTP ones, so HTTP 429 takes
        // priority over the code checks below: status 429 with code INVALID_EMAIL yields the
        // too-many text.
        status == 429 -> Messages.text(Message.OTP_TOO_MANY)
        code == "INVALID_EMAIL" -> Messages.text(Message.EMAIL_INVALID)
        // The substring checks run in order, so a code containing both words, such as
        // PASSKEY_CHALLENGE, yields the passkey-failed text rather than the timeout text.
        code?.contains("PASSKEY") == true -> Messages.text(Message.PASSKEY_FAILED)
        code?.contains("CHALLENGE") == true -> Messages.text(Message.PASSKEY_TIMEOUT)
        else -> Messages.text(Message.SIGN_IN_FAILED)
    }
}

/**
 * This is an exhaustive when with no else branch, so adding an EntityKind entry breaks compilation
 * until it is mapped here and in toEntityKind.
 */
private fun EntityKind.toFollowKind() = when (this) {
    EntityKind.LEAGUE -> FollowKind.League
    EntityKind.TEAM -> FollowKind.Team
    EntityKind.PLAYER -> FollowKind.Player
}

private fun app.dornetra.shared.api.generated.models.Profile.toProfile() =
    Profile(id, name, handle, colour, owner, hasPin, playlistIds, locked)
/**
 * The arguments are positional and must follow Seat's constructor order; a null recording becomes
 * false.
 */
private fun app.dornetra.shared.api.generated.models.Seat.toSeat() =
    Seat(id, playlistId, profileId, profileName, colour, deviceName, title, overLimit, tile, recording == true)
private fun app.dornetra.shared.api.generated.models.ChatProfile.toChatProfile() =
    ChatProfile(chatId, name, teamId, colour)

private fun Colours.toTeamColours() = TeamColours(primary, secondary)

private fun FollowKind.toEntityKind() = when (this) {
    FollowKind.League -> EntityKind.LEAGUE
    FollowKind.Team -> EntityKind.TEAM
    FollowKind.Player -> EntityKind.PLAYER
}

private fun SportsEntity.toSearchResult() = SearchResult(
    id, kind.toFollowKind(), name, detail, colours?.toTeamColours(), sport.toSport(),
)

/**
 * The follow's locked flag comes from the wrapper; every other field comes from its entity.
 */
private fun app.dornetra.shared.api.generated.models.Follow.toFollow() = entity.toFollow(locked)

private fun SportsEntity.toFollow(locked: Boolean) =
    Follow(id, kind.toFollowKind(), name, colours?.toTeamColours(), aliases, locked)

/**
 * Underscores are removed and case is ignored, so ICE_HOCKEY would match an entry named IceHockey
 * if one exists; a value that matches nothing falls back to Other.
 */
private fun app.dornetra.shared.api.generated.models.Sport.toSport() =
    Sport.entries.firstOrNull { it.name.equals(value.replace("_", ""), ignoreCase = true) } ?: Sport.Other

/**
 * The status must match an EventStatus name, ignoring case, or first throws
 * NoSuchElementException. A missing followed list becomes an empty set, and a null score stays
 * null.
 */
private fun app.dornetra.shared.api.generated.models.SportsEvent.toEvent() = SportsEvent(
    id = id,
    league = League(league.id, league.name, league.sport.toSport(), league.aliases),
    name = name,
    participants = participants.map {
        app.dornetra.shared.model.Team(it.id, it.name, it.aliases, it.colours?.toTeamColours())
    },
    start = start,
    end = end,
    status = EventStatus.entries.first { it.name.equals(status.value, ignoreCase = true) },
    followedBy = followed.orEmpty().toSet(),
    score = score?.let { Score(it.home, it.away) },
)

/**
 * Flattens the nested alert settings into the top-level kickoff and live fields.
 */
private fun Settings.toAppSettings() = AppSettings(
    spoilerFree = spoilerFree,
    audioLanguage = audioLanguage,
    kickoff = alerts.kickoff,
    live = alerts.live,
    updatedAt = updatedAt,
)

/** Maps an API playlist to an enabled stored row. */
private fun Playlist.toStored() = StoredPlaylist(
    id = id,
    name = name,
    server = server,
    username = username,
    password = password,
    createdAt = createdAt,
    updatedAt = updatedAt,
    deletedAt = deletedAt,
    locked = locked,
    enabled = true,
    kind = if (kind == Playlist.Kind.M3U) PlaylistKind.M3u
    else PlaylistKind.Xtream,
    xmltvUrl = epgUrl,
    userAgent = userAgent,
    guideOffsetMinutes = guideOffsetMinutes ?: 0,
)

/**
 * Shows a bare 8-character code as `XXXX-XXXX`; any other value is
 * returned unchanged.
 */
private fun String.formatUserCode(): String =
    if (length == 8 && '-' !in this) "${substring(0, 4)}-${substring(4)}"
    else this
