/*
 * Declares every suspend call the app makes to the account server: the account, crash and push
 * calls, follows and catalogue browsing, schedule and game search, sync, device, email and passkey
 * sign-in, chat, profiles and playback seats. Members without a body must be implemented. The rest
 * have defaults that either throw an ApiException (404 not_found, or 403 forbidden for moderation)
 * or return a neutral value such as null, an empty ProfileList, RenewResult.Renewed, Unit or the
 * result of me(). Several flows span calls in order: startDeviceSignIn before pollDeviceSignIn,
 * passkey options before the matching sign-in or register, and takeSeat before renewSeat and
 * releaseSeat.
 */
package app.dornetra.shared.api

import app.dornetra.shared.chat.ChatMe
import app.dornetra.shared.chat.ChatProfile
import app.dornetra.shared.chat.ChatTransport
import app.dornetra.shared.chat.ModAction
import app.dornetra.shared.chat.ReportReason
import app.dornetra.shared.crash.CrashReport
import app.dornetra.shared.model.Follow
import app.dornetra.shared.model.FollowKind
import app.dornetra.shared.model.SportsEvent
import app.dornetra.shared.settings.AppSettings
import app.dornetra.shared.storage.StoredPlaylist
import app.dornetra.shared.sync.LibraryDoc
import kotlin.time.Instant

/**
 * Everything the app asks of the account server: the account, follows, schedule, sync,
 * sign-in, chat, profiles and playback seats.
 */
interface DornetraApi {
    /** Ask the server who we're signed in as. */
    suspend fun me(): Me
    /** Permanently delete the signed-in account. */
    suspend fun deleteAccount()
    /**
     * Returns a nullable String, so callers must allow for getting no token at all. It has no
     * default body, so every implementation has to supply it, unlike the profile and seat calls
     * further down.
     */
    suspend fun entitlementToken(): String?
    /** Send a crash report to the server. */
    suspend fun sendCrashReport(report: CrashReport)

    /** Register this device's push token with the server. Returns whether it was accepted. */
    suspend fun registerPushToken(token: String): Boolean

    /**
     * Lists the current Follow records. It has no default body, so each implementation must supply
     * it, and an empty list is a valid answer.
     */
    suspend fun follows(): List<Follow>
    /**
     * Takes an id plus a FollowKind and returns a Follow record for it. Callers can merge that
     * record into a list from follows() instead of fetching the whole list again.
     */
    suspend fun follow(id: String, kind: FollowKind): Follow
    /**
     * Needs only the id, not the FollowKind given to follow, so an id passed here must identify a
     * follow on its own. It returns nothing, so callers learn of a failure only through a thrown
     * exception.
     */
    suspend fun unfollow(id: String)
    /** Search for things to follow; [kind] narrows the results to one kind. */
    suspend fun search(query: String, kind: FollowKind? = null): List<SearchResult>
    /** Browse the catalogue: the leagues, a league's teams, a team's players. */
    suspend fun leagues(): List<SearchResult>
    /**
     * Takes the id of a league and returns SearchResult entries, the same type that leagues() and
     * search() return, so one result renderer serves every level of browsing.
     */
    suspend fun teams(leagueId: String): List<SearchResult>
    /**
     * Takes a team id and returns SearchResult entries. Neither teams() nor players() has a
     * default body, so every implementation must provide both.
     */
    suspend fun players(teamId: String): List<SearchResult>

    /** The sports schedule between [from] and [to]. */
    suspend fun schedule(from: Instant, to: Instant): List<SportsEvent>

    /**
     * Search for games matching [query], optionally scoped to the entity [entityId].
     * The default throws a 404 [ApiException].
     */
    suspend fun searchGames(query: String?, entityId: String? = null): List<SportsEvent> =
        throw ApiException(404, "not_found", "Game search isn't available.")
    /** Upload the local playlists; get back what was stored + why anything was skipped. */
    suspend fun pushPlaylists(playlists: List<StoredPlaylist>): SyncPushResult
    /** Upload the settings blob; returns the saved copy. */
    suspend fun putSettings(settings: AppSettings): AppSettings
    /** Fetch whatever changed since [since]. */
    suspend fun pullChanges(since: String?): SyncPage
    /** Upload the local copy of one library document. The default throws a 404 [ApiException]. */
    suspend fun putLibrary(doc: LibraryDoc): LibraryDoc =
        throw ApiException(404, "not_found", "Library documents aren't available.")

    /** Begin a device sign-in. */
    suspend fun startDeviceSignIn(): DeviceCode
    /** One poll of a pending device sign-in. */
    suspend fun pollDeviceSignIn(deviceCode: String): DeviceTokenResult
    /** Sign the account out server-side. */
    suspend fun signOut()

    /** Send a sign-in code to [email]. */
    suspend fun sendSignInCode(email: String)
    /** Exchange the emailed [code] for a token. */
    suspend fun signInWithCode(email: String, code: String): String

    /** Whether this API supports passkey sign-in. */
    val supportsPasskeys: Boolean get() = true

    /** The options JSON to hand the platform passkey sheet for a sign-in. */
    suspend fun passkeySignInOptions(): String
    /** Exchange the platform's signed assertion for a token. */
    suspend fun passkeySignIn(assertionJson: String): String
    /** The options JSON to hand the platform passkey sheet for registration. */
    suspend fun passkeyRegisterOptions(name: String): String
    /** Attach a passkey the platform just minted to the signed-in account. */
    suspend fun passkeyRegister(attestationJson: String, name: String)

    // -- Live chat --------------------------------------------------------------------------

    /** The signed-in viewer's chat identity. */
    suspend fun chatMe(): ChatMe
    /** Save the viewer's chat name and team, accepting the rules when [acceptRules] is set. */
    suspend fun saveChatProfile(name: String, teamId: String, acceptRules: Boolean): ChatProfile
    /** The sender ids the viewer has blocked in chat. */
    suspend fun chatBlocks(): Set<String>
    /** Block a sender in chat. */
    suspend fun blockInChat(chatId: String)
    /** Report a chat message. */
    suspend fun reportChatMessage(eventId: String, messageId: String, reason: ReportReason): Boolean

    /** The live chat transport. */
    val chat: ChatTransport

    /** Apply a moderator action. The default throws a 403 [ApiException]. */
    suspend fun moderateChat(action: ModAction): Unit =
        throw ApiException(403, "forbidden", "Only Dornetra moderators can do this.")

    /** The signed-in account's profiles. Empty by default. */
    suspend fun profiles(): ProfileList = ProfileList(emptyList(), "")

    /** Create a profile. */
    suspend fun createProfile(
        name: String,
        handle: String,
        colour: Int,
        pin: String?,
        playlistIds: List<String>?,
    ): Profile = throw ApiException(404, "not_found", "Profiles aren't available.")

    /** Edit a profile's fields. */
    suspend fun updateProfile(id: String, change: ProfileChange): Profile =
        throw ApiException(404, "not_found", "Profiles aren't available.")

    /**
     * Like createProfile, updateProfile and selectProfile, the default throws ApiException 404
     * not_found. Meanwhile profiles() defaults to a ProfileList with an empty list. An API that
     * overrides none of these therefore shows no profiles and fails every attempt to create, edit,
     * delete or switch into one.
     */
    suspend fun deleteProfile(id: String): Unit =
        throw ApiException(404, "not_found", "Profiles aren't available.")

    /** Switch into a profile; a PIN'd profile needs the right [pin]. */
    suspend fun selectProfile(id: String, pin: String): Profile =
        throw ApiException(404, "not_found", "Profiles aren't available.")

    /** Check a handle; null means no problem was found. */
    suspend fun checkHandle(handle: String): HandleProblem? = null

    /** Update account details and return the account record. By default just returns [me]. */
    suspend fun updateAccountDetails(country: String, timeZone: String): Me = me()

    /**
     * Tell the server a playlist allows only [maxConnections] concurrent connections.
     * Best-effort; a no-op by default.
     */
    suspend fun reportMaxConnections(playlistId: String, maxConnections: Int) = Unit

    /**
     * Take a playback seat. [SeatResult.Taken] when the seat is won, [SeatResult.Full] when
     * all seats are held. [tile] is this playback's tile lane on the device. Null by default.
     */
    suspend fun takeSeat(
        playlistId: String,
        title: String,
        eventId: String,
        providerActive: Int?,
        force: Boolean = false,
        tile: Int? = null,
    ): SeatResult? = null

    /** Take a seat for a recording's download. Null by default. */
    suspend fun takeRecordingSeat(
        playlistId: String,
        title: String,
        eventId: String?,
        force: Boolean = false,
    ): SeatResult? = null

    /** Renew the held seat. Renewed by default. */
    suspend fun renewSeat(id: String): RenewResult = RenewResult.Renewed

    /** Drop the held seat. */
    suspend fun releaseSeat(id: String) = Unit
}
