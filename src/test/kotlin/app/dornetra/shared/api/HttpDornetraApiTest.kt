package app.dornetra.shared.api

import app.dornetra.shared.model.FollowKind
import app.dornetra.shared.storage.StoredPlaylist
import kotlinx.coroutines.runBlocking
import kotlin.test.*
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days

class HttpDornetraApiTest {
    @Test
    fun accountDetailsSignOutAndDelete() = runBlocking<Unit> {
        AccountStand().use { s ->
            val api = s.signedIn()
            assertEquals("demo@example.com", api.me().email)
            val me = api.updateAccountDetails("IE", "Europe/Dublin")
            assertEquals("IE" to "Europe/Dublin", me.country to me.timeZone)
            api.signOut()
            // The old token is refused after sign-out, which raises UnauthorizedException and
            // fires the unauthorized callback exactly once.
            assertFailsWith<UnauthorizedException> { api.me() }
            assertEquals(1, s.unauthorized)
            // Clearing the token makes signedIn sign in again. The earlier api reads its token
            // through the same lambda, so once the account is deleted the new token is refused as
            // well.
            s.token = null
            s.signedIn().deleteAccount()
            assertFailsWith<UnauthorizedException> { api.me() }
        }
    }

    @Test
    fun errorsMapToTypedExceptions() = runBlocking<Unit> {
        // Only follows is overridden to throw, and the call surfaces as an ApiException with
        // status 500.
        val broken = object : DornetraApi by FakeDornetraApi() {
            override suspend fun follows() = error("database down")
        }
        AccountStand(broken).use { s ->
            val api = s.signedIn()
            // With the fake's default plan, the profiles limit has a maximum of 1, so adding a
            // profile fails with that limit and maximum.
            val limit = assertFailsWith<PlanLimitException> { api.createProfile("Kid", "kiddo", 1, null, null) }
            assertEquals("profiles" to 1, limit.limit to limit.max)
            assertEquals(500, assertFailsWith<ApiException> { api.follows() }.status)
            // Raising the server's minimum above the client's 2.0.0 makes a call fail as outdated
            // and passes the minimum to onOutdated. This failure is not counted as unauthorized.
            s.stub.minVersion = "3.0.0"
            assertFailsWith<AppOutdatedException> { api.me() }
            assertEquals(listOf<String?>("3.0.0"), s.outdated)
            assertEquals(0, s.unauthorized)
        }
    }

    @Test
    fun profilesWithPin() = runBlocking<Unit> {
        AccountStand(FakeDornetraApi(Plan.Pro)).use { s ->
            val api = s.signedIn()
            // The name comes back trimmed, and giving a PIN sets hasPin.
            val kid = api.createProfile(" Kid ", "kiddo", 0x123456, "1234", null)
            assertEquals("Kid" to true, kid.name to kid.hasPin)
            val edited = api.updateProfile(kid.id, ProfileChange(name = "Kiddo", playlists = PlaylistAccess.Only(listOf("p1"))))
            assertEquals("Kiddo" to listOf("p1"), edited.name to edited.playlistIds)
            assertFailsWith<WrongPinException> { api.selectProfile(kid.id, "0000") }
            api.selectProfile(kid.id, "1234")
            assertEquals(kid.id, api.profiles().activeId)
            // Deletion is refused while the kid profile is active. Switching back to the owner
            // profile with an empty PIN allows it.
            assertFailsWith<OwnerOnlyException> { api.deleteProfile(kid.id) }
            api.selectProfile("demo-user", "")
            assertFalse(api.updateProfile(kid.id, ProfileChange(pin = PinChange.Remove)).hasPin)
            api.deleteProfile(kid.id)
            assertEquals(listOf("demo-user"), api.profiles().profiles.map { it.id })
            // checkHandle returns null for a free handle; kiddo is free again once its profile is
            // deleted.
            assertEquals(HandleProblem.Taken, api.checkHandle("sam"))
            assertEquals(HandleProblem.Reserved, api.checkHandle("admin"))
            assertNull(api.checkHandle("kiddo"))
        }
    }

    @Test
    fun seatsFillBumpAndRecord() = runBlocking<Unit> {
        AccountStand(FakeDornetraApi(Plan.Pro)).use { s ->
            val desk = s.signedIn("desk")
            val tv = s.client("tv")
            desk.pushPlaylists(listOf(StoredPlaylist("pl1", "Home", "http://iptv.test", "u", "p", 1, 1)))
            // Reporting one connection for pl1 leaves room for a single seat, shared across the
            // account's devices.
            desk.reportMaxConnections("pl1", 1)
            val kid = desk.createProfile("Kid", "kiddo", 1, null, null)
            tv.selectProfile(kid.id, "")
            val seat = assertIs<SeatResult.Taken>(tv.takeSeat("pl1", "Final", "e1", null, false, null)).seat
            desk.selectProfile("demo-user", "")
            // The desk's attempt comes back Full and lists the holder by profile name, Kid.
            val full = assertIs<SeatResult.Full>(desk.takeSeat("pl1", "Derby", "e2", null, false, null))
            assertEquals(1 to listOf("Kid"), full.maxConnections to full.seats.map { it.profileName })
            // Once the desk releases the tv's seat, the tv's next renewal reports Bumped with the
            // name Demo instead of Renewed.
            desk.releaseSeat(seat.id)
            assertEquals(RenewResult.Bumped("Demo"), tv.renewSeat(seat.id))
            // A recording seat can be taken and renewed. After it is released, renewing it reports
            // Expired.
            val rec = assertIs<SeatResult.Taken>(desk.takeRecordingSeat("pl1", "Derby", "e2", false)).seat
            assertTrue(rec.recording)
            assertEquals(RenewResult.Renewed, desk.renewSeat(rec.id))
            desk.releaseSeat(rec.id)
            assertEquals(RenewResult.Expired, desk.renewSeat(rec.id))
        }
    }

    @Test
    fun followsAndSportsCatalogue() = runBlocking<Unit> {
        AccountStand().use { s ->
            val api = s.signedIn()
            // The fake starts with three follows, so with the default plan a fourth is refused
            // until one of them is removed.
            assertEquals(listOf("demo-t-harbor", "demo-l-coastal", "demo-l-formula"), api.follows().map { it.id })
            assertFailsWith<PlanLimitException> { api.follow("demo-t-northgate", FollowKind.Team) }
            api.unfollow("demo-l-formula")
            assertEquals(FollowKind.Team, api.follow("demo-t-northgate", FollowKind.Team).kind)
            assertTrue(api.leagues().any { it.id == "demo-l-coastal" })
            assertTrue(api.teams("demo-l-coastal").any { it.id == "demo-t-harbor" })
            assertEquals(FollowKind.Player, api.players("demo-t-northgate").single().kind)
            assertEquals("demo-t-harbor", api.search("harbor", FollowKind.Team).single().id)
            val now = Clock.System.now()
            // Every game returned for the window from two days back to 14 days ahead is expected
            // to carry at least one followed entry.
            val games = api.schedule(now - 2.days, now + 14.days)
            assertTrue(games.isNotEmpty() && games.all { it.followed.isNotEmpty() })
            assertTrue(api.searchGames("harbor").all { g -> g.participants.any { it.id == "demo-t-harbor" } })
        }
    }
}
