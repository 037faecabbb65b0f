/*
 * Answers every DornetraApi call from mutable in-memory state seeded from DemoData, with no
 * network. Most state is keyed by the active profile: selectProfile changes which follows,
 * settings and library docs all later calls see, and "demo-user" acts as the account owner in
 * every owner-only check. limits(), which depends on plan, gates profile creation, follows,
 * playlist pushes, multiview and recording. Seats sit in a MutableStateFlow and are replaced as
 * whole lists on each change. One shared changeNumber stamps every accepted settings, playlist and
 * library write, and pullChanges pages through changes by that number.
 */
package app.dornetra.shared.api

import app.dornetra.shared.chat.ChatMe
import app.dornetra.shared.chat.ChatProfile
import app.dornetra.shared.chat.ChatTransport
import app.dornetra.shared.chat.DemoChatTransport
import app.dornetra.shared.chat.ModAction
import app.dornetra.shared.chat.ReportReason
import app.dornetra.shared.crash.CrashReport
import app.dornetra.shared.demo.DemoData
import app.dornetra.shared.model.Follow
import app.dornetra.shared.model.FollowKind
import app.dornetra.shared.model.League
import app.dornetra.shared.model.SportsEvent
import app.dornetra.shared.model.Team
import app.dornetra.shared.search.GameSearch
import app.dornetra.shared.settings.AppSettings
import app.dornetra.shared.storage.StoredPlaylist
import app.dornetra.shared.sync.LibraryDoc
import app.dornetra.shared.text.TextNormalizer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant

/*
 * Checks a proposed handle locally, format first and then reserved words; it never returns Taken.
 */
/** Client-side pre-check: null means the handle is locally allowed (format + blocklist only). */
fun handleProblem(handle: String): HandleProblem? {
  // For example, "a.b_1" passes, while ".ab", "a..b" and "Ab1" fail, the last because of the
  // capital letter.
  val validFormat =
    handle.length in 3..20 &&
      handle.all { it in 'a'..'z' || it in '0'..'9' || it == '_' || it == '.' } &&
      !handle.startsWith('.') &&
      !handle.endsWith('.') &&
      !handle.contains("..")
  if (!validFormat) return HandleProblem.NotAllowed

  val reserved =
    setOf(
      "admin", "administrator", "dornetra", "support", "moderator", "mod", "staff", "official",
      "help", "system", "root", "team", "owner", "everyone",
    )
  return when {
    // The prefix test makes "dornetrafan" Reserved as well.
    handle in reserved || handle.startsWith("dornetra") -> HandleProblem.Reserved
    else -> null
  }
}

/**
 * An in-memory [DornetraApi] with demo data: sign in, profiles, the plan limits,
 * follows, search, a schedule and sync.
 */
class FakeDornetraApi(
  plan: Plan = Plan.Free,
  private val clock: Clock = Clock.System,
  /** Show the demo account as a chat moderator. */
  chatModerator: Boolean = false,
) : DornetraApi {

  /**
   * Read by limits(), me(), registerPushToken and, through me(), the multiview and recording
   * gates.
   */
  private var plan = plan

  /**
   * Follows per profile id; only "demo-user" starts with seeded follows, and other profiles start
   * empty.
   */
  private val followsByProfile =
    mutableMapOf<String, MutableList<Follow>>(
      "demo-user" to DemoData.follows.toMutableList())
  /**
   * getOrPut creates and stores an empty list the first time a profile is read, so follow() on a
   * new profile adds to a list the map keeps.
   */
  private val followed get() = followsByProfile.getOrPut(activeProfile) { mutableListOf() }

  /**
   * List order matters: lockedView locks non-owner profiles by index, so the earliest profiles
   * stay usable when the plan cap shrinks.
   */
  private val profileList = mutableListOf(
    Profile("demo-user", "Demo", null, 0x8A1538, owner = true, hasPin = false))
  /**
   * PINs are kept apart from Profile, which only carries hasPin.
   */
  private val pins = mutableMapOf<String, String>()
  private var activeProfile = "demo-user"
  private var country: String? = null
  private var timeZone: String? = null

  /**
   * Each change replaces the list through update, so collectors of the flow see every new
   * snapshot.
   */
  private val seatList = MutableStateFlow<List<Seat>>(emptyList())
  private val seats get() = seatList.value
  /**
   * Seat id to the owner's name for seats stopped by the owner; renewSeat reports these as Bumped.
   */
  private val bumped = mutableMapOf<String, String>()
  /**
   * Per-playlist connection caps reported by the client; a playlist with no entry has no cap.
   */
  private val maxConnections = mutableMapOf<String, Int>()
  /**
   * Only grows, so seat ids are never reused within one instance.
   */
  private var seatCount = 0
  private var deviceCodePolls = 0

  // The opt-in chat.
  private var chatProfile: ChatProfile? = null
  /**
   * A set, so blocking the same chat id twice keeps one entry.
   */
  private val chatBlocked = mutableSetOf<String>()
  /**
   * The transport reads chatProfile through a lambda, so it sees the latest profile saved by
   * saveChatProfile.
   */
  override val chat: ChatTransport =
    DemoChatTransport({ chatProfile }, clock, moderator = chatModerator)

  override suspend fun chatMe() = ChatMe(chatProfile, banned = false)

  /**
   * Accepting the rules is needed only on the first save; later saves keep the existing chatId.
   * For example, "  Al " trims to "Al" (2 characters) and passes, while "A" fails. colour is
   * null when teamId matches no demo team.
   */
  override suspend fun saveChatProfile(name: String, teamId: String, acceptRules: Boolean): ChatProfile {
    if (chatProfile == null && !acceptRules) {
      throw ApiException(400, "invalid_request", "Accept the chat rules to join chat.")
    }
    val nameTrimmed = name.trim()
    if (nameTrimmed.length !in 2..24) throw ApiException(400, "invalid_request", "Names are 2 to 24 characters.")
    chatProfile = ChatProfile(
      chatId = chatProfile?.chatId ?: "demo00chat01",
      name = nameTrimmed,
      teamId = teamId,
      colour = DemoData.teams.firstOrNull { it.id == teamId }?.colours?.primary,
    )
    return chatProfile!!
  }

  /**
   * Returns a copy, so callers cannot change the stored set.
   */
  override suspend fun chatBlocks(): Set<String> = chatBlocked.toSet()
  override suspend fun blockInChat(chatId: String) { chatBlocked += chatId }
  /**
   * Every report returns false, and moderation actions do nothing.
   */
  override suspend fun reportChatMessage(eventId: String, messageId: String, reason: ReportReason) = false
  override suspend fun moderateChat(action: ModAction) = Unit

  // null means no cap.
  private fun limits() = when (plan) {
    // Read through the named fields profiles, follows and playlists below; the Pro nulls make the
    // follow and playlist checks skip.
    Plan.Free -> Limits(1, 3, 1, 1)
    Plan.Pro -> Limits(null, null, 10, 20)
  }

  /**
   * Built fresh on each call, so limits and the profile's locked flag follow the current plan.
   * first{} cannot fail here, because only the owner can delete profiles and the owner's own
   * profile is never deletable.
   */
  override suspend fun me() = Me(
    id = "demo-user",
    email = "demo@example.com",
    plan = plan,
    trialEndsAt = null,
    limits = limits(),
    activeProfile = lockedView().first { it.id == activeProfile },
    country = country,
    timeZone = timeZone,
  )

  /** Profiles past the plan cap read `locked` — the account owner never does. */
  private fun lockedView() = profileList.mapIndexed { index, profile ->
    profile.copy(locked = !profile.owner && index >= limits().profiles)
  }

  /**
   * The active id is returned alongside, so callers can mark the current profile.
   */
  override suspend fun profiles() = ProfileList(lockedView(), activeProfile)

  /** Throws when [handle] is malformed or used by another profile. */
  private fun checkHandleFree(handle: String, except: String?) {
    // Format problems are checked before taken names. except lets updateProfile keep a profile's
    // own handle without it counting as taken.
    if (handleProblem(handle) != null) {
      throw ApiException(400, "invalid_request", "Chat names are 3 to 20 lowercase letters, digits, '_' or '.'.")
    }
    // Names reserved in DemoData.takenHandles count as taken even though no profile holds them.
    if (profileList.any { it.handle == handle && it.id != except } || handle in DemoData.takenHandles) {
      throw HandleTakenException("That chat name is taken. Try another one.")
    }
  }

  override suspend fun createProfile(
    name: String,
    handle: String,
    colour: Int,
    pin: String?,
    playlistIds: List<String>?,
  ): Profile {
    // The owner's profile must be active to add profiles.
    if (activeProfile != "demo-user") throw OwnerOnlyException("Only the account owner's profile can do that.")
    // The owner counts toward the cap. With a cap of 1 and only the owner present, size 1 >= 1, so
    // every new profile is refused.
    if (profileList.size >= limits().profiles) {
      throw PlanLimitException(
        "profiles",
        "Your plan allows ${limits().profiles} profile. Upgrade to Pro for up to 20 people on one account.",
        limits().profiles,
      )
    }
    checkHandleFree(handle, except = null)
    val profile = Profile("profile-${profileList.size}", name.trim(), handle, colour, owner = false,
      hasPin = pin != null, playlistIds = playlistIds)
    // The PIN is stored apart; the returned profile only says hasPin.
    if (pin != null) pins[profile.id] = pin
    profileList += profile
    return profile
  }

  /**
   * A profile may edit itself; the owner may edit any profile. The handle is validated before any
   * field changes, so a bad handle leaves the profile untouched.
   */
  override suspend fun updateProfile(id: String, change: ProfileChange): Profile {
    val index = profileList.indexOfFirst { it.id == id }
    if (index < 0) throw ApiException(404, "not_found", "No such profile.")
    if (id != activeProfile && activeProfile != "demo-user") {
      throw OwnerOnlyException("Only the account owner's profile can do that.")
    }
    change.handle?.let { checkHandleFree(it, except = id) }
    var profile = profileList[index]
    change.name?.let { profile = profile.copy(name = it.trim()) }
    change.handle?.let { profile = profile.copy(handle = it) }
    change.colour?.let { profile = profile.copy(colour = it) }
    // Keep leaves the PIN as it is; Remove and Set update both the pins map and hasPin so they
    // stay in step.
    when (val pin = change.pin) {
      PinChange.Keep -> {}
      PinChange.Remove -> { pins.remove(id); profile = profile.copy(hasPin = false) }
      is PinChange.Set -> { pins[id] = pin.pin; profile = profile.copy(hasPin = true) }
    }
    // A null playlists change means no change. All stores null, meaning every playlist; Only
    // stores the listed ids.
    change.playlists?.let {
      profile = when (it) {
        PlaylistAccess.All -> profile.copy(playlistIds = null)
        is PlaylistAccess.Only -> profile.copy(playlistIds = it.ids)
      }
    }
    // Written back at the same index, so list order, and with it lock status, is unchanged.
    profileList[index] = profile
    return profile
  }

  /**
   * An unknown id removes nothing and raises no error. The profile's follows are dropped with it.
   */
  override suspend fun deleteProfile(id: String) {
    if (activeProfile != "demo-user") throw OwnerOnlyException("Only the account owner's profile can do that.")
    if (id == "demo-user") throw ApiException(403, "forbidden", "The owner's profile can't be removed. Delete the account instead.")
    profileList.removeAll { it.id == id }
    followsByProfile.remove(id)
  }

  /**
   * Looking the profile up in lockedView means the plan cap blocks switching to profiles past it,
   * whether or not they have a PIN.
   */
  override suspend fun selectProfile(id: String, pin: String): Profile {
    val profile = lockedView().firstOrNull { it.id == id }
      ?: throw ApiException(404, "not_found", "No such profile.")
    if (profile.locked) {
      throw PlanLimitException(
        "profiles",
        "Your plan allows 1 profile. Upgrade to Pro for up to 20 people on one account.",
        1,
      )
    }
    // Reselecting the active profile needs no PIN.
    if (id != activeProfile && pins[id] != null && pins[id] != pin) {
      // Reached only when the target has a PIN and the given one differs; a profile with no PIN
      // accepts any value.
      throw WrongPinException("Wrong PIN. Try again.")
    }
    // From here on, followed, profileSettings and libraryDocs all resolve to this profile.
    activeProfile = id
    return profile
  }

  /**
   * Reports problems instead of throwing. The active profile's own handle is not counted as taken,
   * unlike the check createProfile runs.
   */
  override suspend fun checkHandle(handle: String): HandleProblem? {
    handleProblem(handle)?.let { return it }
    if (profileList.any { it.handle == handle && it.id != activeProfile }) return HandleProblem.Taken
    if (handle in DemoData.takenHandles) return HandleProblem.Taken
    return null
  }

  /**
   * Both fields are overwritten.
   */
  override suspend fun updateAccountDetails(country: String, timeZone: String): Me {
    this.country = country; this.timeZone = timeZone
    return me()
  }

  override suspend fun reportMaxConnections(playlistId: String, maxConnections: Int) {
    this.maxConnections[playlistId] = maxConnections
  }

  /**
   * The multiview gate reads the plan through me(). The swap filter above never removes recording
   * seats, and with a tile it removes only seats on the same tile or with no tile.
   */
  override suspend fun takeSeat(
    playlistId: String,
    title: String,
    eventId: String,
    providerActive: Int?,
    force: Boolean,
    tile: Int?,
  ): SeatResult {
    // Watching several games at once is Pro's trick.
    if (tile != null && me().plan != Plan.Pro) {
      throw PlanLimitException("multiview", "Watching several games at once is part of Pro.", 1)
    }
    // The same profile taking another seat on this device swaps it.
    seatList.update { current -> current.filterNot { seat -> seat.profileId == activeProfile && seat.deviceName == "This device" && !seat.recording && (tile == null || seat.tile == null || seat.tile == tile) } }

    // The higher of this playlist's seats and the provider's own active count is compared with the
    // cap. For example, with a cap of 2, one seat here and providerActive 3, max is 3, which is
    // not below 2, so the result is Full unless force is set.
    val allowed = maxConnections[playlistId]?.let { cap ->
      maxOf(seats.count { it.playlistId == playlistId }, providerActive ?: 0) < cap
    } ?: true
    // With force, a seat is still created but marked over the limit, because allowed is false.
    if (!allowed && !force) {
      return SeatResult.Full(
        maxConnections = maxConnections[playlistId]!!,
        seats = seats.filter { it.playlistId == playlistId },
        freeElsewhere = emptyList(),
        canBump = activeProfile == "demo-user",
      )
    }

    val profile = profileList.first { it.id == activeProfile }
    val seat = Seat(
      id = "seat-${seatCount++}",
      playlistId = playlistId,
      profileId = profile.id,
      profileName = profile.name,
      colour = profile.colour,
      deviceName = "This device",
      title = title,
      overLimit = !allowed,
      tile = tile,
    )
    // Appended after the swap above, so one profile holds at most one non-recording seat per tile
    // on this device.
    seatList.update { it + seat }
    return SeatResult.Taken(seat)
  }

  /**
   * Recording is Pro-only and limited to 4 per device. Unlike takeSeat, the cap check ignores the
   * provider's active count.
   */
  override suspend fun takeRecordingSeat(
    playlistId: String,
    title: String,
    eventId: String?,
    force: Boolean,
  ): SeatResult {
    if (me().plan != Plan.Pro) throw PlanLimitException("recording", "Recording games is part of Pro.", 0)
    val deviceRecordings = seats.count { it.recording && it.deviceName == "This device" }
    // At 4 recordings, a fifth throws even with force.
    if (deviceRecordings >= 4) {
      throw TooManyRecordingsException(4, "This device already records 4 games at once.")
    }
    // With no reported cap, recording is always allowed.
    val allowed = maxConnections[playlistId]?.let { cap -> seats.count { it.playlistId == playlistId } < cap } ?: true
    if (!allowed && !force) {
      return SeatResult.Full(maxConnections[playlistId]!!, seats.filter { it.playlistId == playlistId }, emptyList(), activeProfile == "demo-user")
    }
    val profile = profileList.first { it.id == activeProfile }
    val seat = Seat(
      id = "seat-${seatCount++}",
      playlistId = playlistId,
      profileId = profile.id,
      profileName = profile.name,
      colour = profile.colour,
      deviceName = "This device",
      title = title,
      overLimit = !allowed,
      recording = true,
    )
    seatList.update { it + seat }
    return SeatResult.Taken(seat)
  }

  /**
   * Bumped is checked first, because a bumped seat has also left seats and would otherwise read as
   * Expired. Entries stay in bumped, so later renewals keep returning Bumped.
   */
  override suspend fun renewSeat(id: String): RenewResult {
    bumped[id]?.let { return RenewResult.Bumped(it) }
    return if (seats.any { it.id == id }) RenewResult.Renewed else RenewResult.Expired
  }

  /**
   * An unknown id returns quietly. Stopping a seat on another device needs the owner, and records
   * the owner's name so that seat's next renewal reports who stopped it.
   */
  override suspend fun releaseSeat(id: String) {
    val seat = seats.firstOrNull { it.id == id } ?: return
    if (seat.deviceName != "This device") {
      if (activeProfile != "demo-user") {
        throw OwnerOnlyException("Only the account owner's profile can stop someone else's stream.")
      }
      bumped[id] = profileList.first { it.owner }.name
    }
    seatList.update { it - seat }
  }

  /**
   * Push registration reports true only on Pro; crash reports are dropped.
   */
  override suspend fun entitlementToken(): String? = null
  override suspend fun sendCrashReport(report: CrashReport) = Unit
  override suspend fun registerPushToken(token: String) = plan == Plan.Pro

  /**
   * A copy, so callers cannot change the stored follows.
   */
  override suspend fun follows() = followed.toList()

  /**
   * Re-following returns the existing follow before the cap check, so it succeeds even at the cap.
   * The name falls back from team name to catalogue name to the raw id.
   */
  override suspend fun follow(id: String, kind: FollowKind): Follow {
    followed.firstOrNull { it.id == id }?.let { return it }
    val cap = limits().follows
    // With a cap of 3 and 3 follows, a fourth throws.
    if (cap != null && followed.size >= cap) {
      throw PlanLimitException("follows", "Free accounts can follow $cap teams, leagues or players")
    }
    val team = DemoData.teams.firstOrNull { it.id == id }
    val name = team?.name ?: catalogue().find { it.id == id }?.name ?: id
    return Follow(id, kind, name, team?.colours, team?.aliases ?: emptyList()).also { followed.add(it) }
  }

  override suspend fun unfollow(id: String) {
    followed.removeAll { it.id == id }
  }

  /**
   * Both the query and each name are normalized, then matched as a substring. A query that
   * normalizes to empty returns nothing. Results keep catalogue order: leagues, then teams, then
   * players.
   */
  override suspend fun search(query: String, kind: FollowKind?): List<SearchResult> {
    val needle = TextNormalizer.normalize(query)
    if (needle.isEmpty()) return emptyList()
    return catalogue().filter { result ->
      (kind == null || result.kind == kind) &&
        TextNormalizer.normalize(result.name).contains(needle)
    }
  }

  override suspend fun leagues(): List<SearchResult> =
    DemoData.leagues.map { league -> league.toResult() }

  /**
   * An unknown league is a 404; a known league with no team list gives an empty list.
   */
  override suspend fun teams(leagueId: String): List<SearchResult> {
    val league = DemoData.leagues.find { it.id == leagueId }
      ?: throw ApiException(404, "not_found", "No such league.")
    return (DemoData.leagueTeams[leagueId] ?: emptyList())
      .map { team -> team.toResult(league) }
      .sortedBy { it.name }
  }

  /**
   * Each squad entry splits into id, name and position, and the detail joins the team name and
   * position.
   */
  override suspend fun players(teamId: String): List<SearchResult> {
    val (team, league) = teamWithLeague(teamId)
      ?: throw ApiException(404, "not_found", "No such team.")
    return (DemoData.squads[teamId] ?: emptyList())
      .map { (id, name, position) ->
        SearchResult(
          id = id,
          kind = FollowKind.Player,
          name = name,
          detail = "${team.name} · $position",
          sport = league.sport,
        )
      }
      .sortedBy { it.name }
  }

  /**
   * Scans each league's teams, and the first league listing the team wins. first{} throws if a
   * leagueTeams key names no league in DemoData.leagues.
   */
  private fun teamWithLeague(teamId: String): Pair<Team, League>? =
    DemoData.leagueTeams.firstNotNullOfOrNull { (leagueId, teams) ->
      teams.find { it.id == teamId }?.let { team ->
        team to DemoData.leagues.first { it.id == leagueId }
      }
    }

  /**
   * Rebuilt on every call. Squads whose team is in no league are left out.
   */
  private fun catalogue(): List<SearchResult> {
    val leagues = DemoData.leagues.map { league -> league.toResult() }
    val teams = DemoData.leagueTeams.flatMap { (leagueId, teams) ->
      val league = DemoData.leagues.first { it.id == leagueId }
      teams.map { team -> team.toResult(league) }
    }
    val players = DemoData.squads.flatMap { (teamId, squad) ->
      val (team, league) = teamWithLeague(teamId) ?: return@flatMap emptyList()
      squad.map { (id, name, position) ->
        SearchResult(
          id = id,
          kind = FollowKind.Player,
          name = name,
          detail = "${team.name} · $position",
          sport = league.sport,
        )
      }
    }
    return leagues + teams + players
  }

  /**
   * The detail is the league's first alias, or empty when it has none.
   */
  private fun League.toResult() = SearchResult(
    id = id,
    kind = FollowKind.League,
    name = name,
    detail = aliases.firstOrNull().orEmpty(),
    sport = sport,
  )

  private fun Team.toResult(league: League) = SearchResult(
    id = id,
    kind = FollowKind.Team,
    name = name,
    detail = league.name,
    colours = colours,
    sport = league.sport,
  )

  // Playlists the server's way: an older `updatedAt` loses.
  private val stored = LinkedHashMap<String, Pair<Long, StoredPlaylist>>()

  // One change counter orders playlists, settings and library docs.
  private var changeNumber = 0L

  /**
   * Each profile's settings are paired with the change number of the write that stored them.
   */
  private val settingsByProfile = mutableMapOf<String, Pair<Long, AppSettings>>()
  /**
   * Setting null removes the active profile's entry instead of storing null.
   */
  private var profileSettings: Pair<Long, AppSettings>?
    get() = settingsByProfile[activeProfile]
    set(value) { if (value == null) settingsByProfile.remove(activeProfile) else settingsByProfile[activeProfile] = value }

  /**
   * Stored settings with an equal or newer updatedAt win. For example, stored 100 against incoming
   * 100 returns the stored settings and takes no change number. Only accepted writes bump
   * changeNumber, so pullChanges sees them.
   */
  override suspend fun putSettings(settings: AppSettings): AppSettings {
    val current = profileSettings?.second
    if (current != null && current.updatedAt >= settings.updatedAt) return current
    profileSettings = ++changeNumber to settings
    return settings
  }

  /**
   * Each playlist is either saved or skipped. A stale push puts the server's current copy in
   * saved, so the client can take it.
   */
  override suspend fun pushPlaylists(playlists: List<StoredPlaylist>): SyncPushResult {
    val saved = mutableListOf<StoredPlaylist>()
    val skipped = mutableMapOf<String, String>()
    for (incoming in playlists) {
      val current = stored[incoming.id]?.second
      // Offline edits are last-writer-wins: a newer edge timestamp is newer data.
      if (current != null && current.updatedAt >= incoming.updatedAt) {
        saved += current
        continue
      }
      // Only live playlists with other ids count toward the cap. With a cap of 1 and one live
      // playlist stored, a push of a new id is skipped, while an edit of the stored one passes
      // because current is not null.
      val cap = limits().playlists
      val liveOthers = stored.values.count { !it.second.isDeleted && it.second.id != incoming.id }
      // Over the cap is a skip, not a failure. A deletion is always allowed, and
      // so is an id that is already stored.
      if (!incoming.isDeleted && current == null && cap != null && liveOthers >= cap) {
        skipped[incoming.id] = "Free accounts can have $cap playlist"
        continue
      }
      val result = incoming.copy(synced = true)
      // A fresh change number puts the write after every earlier change for pullChanges.
      stored[incoming.id] = ++changeNumber to result
      saved += result
    }
    return SyncPushResult(saved, skipped)
  }

  // "channels" is shared across profiles; every other library doc belongs to the
  // active profile.
  private val library = mutableMapOf<String, Pair<Long, LibraryDoc>>()
  /**
   * A profile's docs sit under "profileId/key", so equal keys from different profiles don't
   * collide.
   */
  private fun libraryKey(key: String) = if (key == "channels") key else "$activeProfile/$key"
  /**
   * The shared "channels" doc plus the active profile's own docs.
   */
  private val libraryDocs get() = library.filterKeys { it == "channels" || it.startsWith("$activeProfile/") }.values

  /**
   * Same newer-wins rule as putSettings: on a tie the stored doc is kept.
   */
  override suspend fun putLibrary(doc: LibraryDoc): LibraryDoc {
    val key = libraryKey(doc.key)
    val current = library[key]?.second
    if (current != null && current.updatedAt >= doc.updatedAt) return current
    library[key] = ++changeNumber to doc
    return doc
  }

  /**
   * The cursor is a change number as text; a missing or unparsable cursor starts from 0, giving
   * everything. For example, after 0 with 120 playlist changes, the page holds the first 50 in
   * order, hasMore is true and the cursor is the 50th's number.
   */
  override suspend fun pullChanges(since: String?): SyncPage {
    val after = since?.toLongOrNull() ?: 0L
    val playlists = stored.values
      .filter { it.first > after }
      .sortedBy { it.first }
    // A full page may hide more changes behind it: say so and let the cursor
    // stop short, so the next pull continues from there.
    val page = playlists.take(50)
    val hasMore = playlists.size > page.size
    // With no more pages, the cursor moves to the latest change number and never goes below the
    // caller's.
    val cursor = if (hasMore) page.last().first else maxOf(after, changeNumber)
    // Settings and library docs are sent only when their number falls in (after, cursor], so
    // paging neither skips nor repeats them. Library docs are not limited to 50.
    return SyncPage(
      cursor = cursor.toString(),
      hasMore = hasMore,
      playlists = page.map { it.second },
      settings = profileSettings?.takeIf { after + 1 <= it.first && it.first <= cursor }?.second,
      library = libraryDocs.filter { after + 1 <= it.first && it.first <= cursor }.map { it.second },
    )
  }

  /**
   * Events come from DemoData for the current clock time. followed holds the league and
   * participant ids the profile follows, and events with none are dropped. The window test keeps
   * any overlap: an event from 18:00 to 20:00 is kept for from 19:00.
   */
  override suspend fun schedule(from: Instant, to: Instant): List<SportsEvent> {
    val ids = followed.mapTo(HashSet()) { it.id }
    return DemoData.schedule(clock.now())
      .map { event ->
        event.copy(
          followed = (listOf(event.league.id) + event.participants.map { it.id })
            .filterTo(HashSet()) { it in ids },
        )
      }
      .filter { it.followed.isNotEmpty() }
      .filter { it.expectedEnd > from && it.start < to }
  }

  /**
   * A null query lists games without word matching. A query with no usable words is rejected
   * unless an entity id narrows the search.
   */
  override suspend fun searchGames(query: String?, entityId: String?): List<SportsEvent> {
    val now = clock.now()
    val ids = followed.mapTo(HashSet()) { it.id }
    val words = query?.let { GameSearch.words(it) } ?: emptyList()
    if (query != null && words.isEmpty() && entityId == null) {
      throw ApiException(400, "bad_request", "Search needs at least 2 letters.")
    }
    // A player id narrows to the team whose squad lists the player.
    val team = when {
      entityId == null -> null
      // The squads key whose squad lists the player becomes the team filter; a player in no squad
      // gives null and a 404.
      entityId.startsWith("player:") ->
        DemoData.squads.entries.firstOrNull { (_, squad) ->
          squad.any { it.first == entityId }
        }?.key
      else -> entityId
    }
    if (entityId != null && team == null) {
      throw ApiException(404, "not_found", "No such league, team or player.")
    }
    // Filters by entity, then words, then a start within two days back and two weeks ahead, marks
    // follows, lets GameSearch order them, and keeps 60 when browsing or 30 for a query.
    return DemoData.schedule(now)
      .filter { event ->
        team == null || event.league.id == team || event.participants.any { it.id == team }
      }
      .filter { event ->
        words.isEmpty() || GameSearch.matches(event, words)
      }
      // Games from two days back to two weeks ahead.
      .filter { it.start > now - 2.days && it.start < now + 14.days }
      .map { event ->
        event.copy(
          followed = (listOf(event.league.id) + event.participants.map { it.id })
            .filterTo(HashSet()) { it in ids },
        )
      }
      .let { GameSearch.order(it, now) }
      .take(if (query == null) 60 else 30)
  }

  // The demo approves on the third poll.
  override suspend fun startDeviceSignIn() = DeviceCode(
    deviceCode = "demo-device-code",
    userCode = "BEAM-4K7Q",
    verificationUrl = "tvlink.example/link",
    expiresAt = clock.now() + 10.minutes,
    pollIntervalSeconds = 5,
    verificationUrlComplete = "https://tvlink.example/link?code=BEAM4K7Q",
  ).also { deviceCodePolls = 0 }

  /**
   * One counter serves every device code and only grows until the next start, so the third poll
   * and every later one approve.
   */
  override suspend fun pollDeviceSignIn(deviceCode: String): DeviceTokenResult =
    if (++deviceCodePolls >= 3) DeviceTokenResult.Approved("demo-session") else DeviceTokenResult.Pending

  override suspend fun signOut() {}
  override suspend fun deleteAccount() {}

  override suspend fun sendSignInCode(email: String) {
    // The only check is that the email contains '@'.
    if (!email.contains('@')) throw SignInException("INVALID_EMAIL", signInMessage(400, "INVALID_EMAIL"))
  }

  // Any six digits but 000000 sign in; everything that isn't a digit is ignored.
  override suspend fun signInWithCode(email: String, code: String): String {
    // For example, "123 456" becomes "123456" and passes, while "12345" has five digits and fails.
    val digits = code.filter { it.isDigit() }
    if (digits.length != 6 || digits == "000000") {
      throw SignInException("INVALID_OTP", signInMessage(400, "INVALID_OTP"))
    }
    return "demo-session"
  }

  /**
   * Each passkey call below throws, matching this flag.
   */
  override val supportsPasskeys = false
  override suspend fun passkeySignInOptions(): String =
    throw UnsupportedOperationException("The demo has no passkeys")
  override suspend fun passkeySignIn(assertionJson: String): String =
    throw UnsupportedOperationException("The demo has no passkeys")
  override suspend fun passkeyRegisterOptions(name: String): String =
    throw UnsupportedOperationException("The demo has no passkeys")
  override suspend fun passkeyRegister(attestationJson: String, name: String) =
    throw UnsupportedOperationException("The demo has no passkeys")
}
