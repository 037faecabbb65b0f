/*
 * Exercises the matching of sports events to playlist channels and the per-user channel settings
 * built on top of it. GameChannelMatcher takes channels and an EpgIndex and scores each channel
 * for a SportsEvent. ChannelChoices then reorders those scores with the user's own pick, and it
 * keeps picks, groups, naming and a lock code in a blob store. The sync tests export a document
 * with pending and take one in with merge. An injected clock lambda decides which side's stamps
 * are newer.
 */
package app.dornetra.shared.match

import app.dornetra.shared.epg.EpgIndex
import app.dornetra.shared.epg.Programme
import app.dornetra.shared.model.League
import app.dornetra.shared.model.Sport
import app.dornetra.shared.model.SportsEvent
import app.dornetra.shared.model.Team
import app.dornetra.shared.storage.MemoryBlobStore
import kotlin.test.*
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Instant
import kotlinx.coroutines.test.runTest

class MatchTest {
    /**
     * Fixed kickoff time that every programme and event in this class is built around.
     */
    private val start = Instant.parse("2026-12-24T20:00:00Z")
    private val coastal = League("l1", "Coastal League", Sport.Soccer)
    private val game = SportsEvent(
        "e1", coastal, "Harbor City FC vs Northgate United",
        listOf(Team("t1", "Harbor City FC"), Team("t2", "Northgate United")), start,
    )

    /**
     * Builds a guide programme on channel ch that runs from 10 to 120 minutes after kickoff, so it
     * overlaps the game. The live argument sets the programme's live flag.
     */
    private fun prog(ch: String, title: String, live: Boolean = false) =
        Programme(ch, start + 10.minutes, start + 120.minutes, title, null, null, emptyList(), false, live)

    @Test
    fun `matcher ranks guide, name and time-shifted channels and drops conflicts and repeats`() {
        // Six candidates: a plain name, a +1 copy of it, an NBA-prefixed name that disagrees with
        // this soccer league, a guide-linked channel, a guide-linked repeat and an unrelated
        // channel.
        val channels = listOf(
            Channel("name", "Harbor City v Northgate HD"),
            Channel("shift", "Harbor City v Northgate +1"),
            Channel("nba", "NBA: Harbor City v Northgate"),
            Channel("guide", "Sports 4", epgChannelId = "g4"),
            Channel("repeat", "Sports 5", epgChannelId = "g5"),
            Channel("other", "News 24"),
        )
        // Guide entries are keyed by epgChannelId. g5 carries the same title as g4, with an (R)
        // suffix.
        val epg = EpgIndex(emptyMap(), mapOf(
            "g4" to listOf(prog("g4", "Harbor City FC v Northgate United", live = true)),
            "g5" to listOf(prog("g5", "Harbor City FC v Northgate United (R)")),
        ))
        val found = GameChannelMatcher(channels, epg).match(game)
        // Only three channels remain, highest score first: guide 85, name 75, shift 45. The +1
        // copy ranks 30 points below the plain name. The nba, repeat and other channels are left
        // out entirely.
        assertEquals(listOf("guide" to 85, "name" to 75, "shift" to 45), found.map { it.channel.id to it.score })
        // The guide match's reasons come from both team names in the programme title and from the
        // programme's live flag.
        assertEquals(setOf(MatchReason.GuideBothTeams, MatchReason.MarkedLive), found[0].reasons)
        assertNotNull(found[0].programme)
        // The HD suffix on the name channel is read as its quality.
        assertEquals(Quality.HD, found[1].quality)
    }

    @Test
    fun `nickname sports need a versus and agreeing league for weak city names`() {
        val nba = League("nba", "NBA", Sport.Basketball)
        val event = SportsEvent("b", nba, "x", listOf(Team("a", "Buffalo Sabres"), Team("b", "Boston Bruins")), start)
        // For a basketball team, the nickname counts as strong both with the city and on its own.
        // The city alone is only a weak pattern.
        val p = NamePatterns.team(event.participants[0], Sport.Basketball)
        assertEquals(listOf(listOf("buffalo", "sabres"), listOf("sabres")), p.strong)
        assertEquals(listOf(listOf("buffalo")), p.weak)
        // Channel 1 names both cities but no league, and channel 3 has no versus between them.
        // Only channel 2 has both, and it is the one kept, at 65.
        val m = GameChannelMatcher(listOf(Channel("1", "Buffalo v Boston"), Channel("2", "NBA Buffalo v Boston"),
            Channel("3", "Buffalo Boston")), EpgIndex(emptyMap(), emptyMap())).match(event)
        assertEquals(listOf("2" to 65), m.map { it.channel.id to it.score })
    }

    @Test
    fun `choices pin the user's channel, persist, and sync the parental lock`() = runTest {
        val blob = MemoryBlobStore()
        val choices = ChannelChoices(blob)
        // Selects the playlist that later picks and lookups apply to.
        choices.use("pl")
        val auto = GameChannelMatcher(listOf(Channel("a", "Harbor City v Northgate"), Channel("b", "Sports 2")),
            EpgIndex(emptyMap(), emptyMap())).match(game)
        choices.choose(game, "b")
        // apply puts the user's pick first at 100. The automatic match for a follows it and keeps
        // its score of 75.
        val applied = choices.apply(game, auto, mapOf("a" to Channel("a", "x"), "b" to Channel("b", "Sports 2")))
        assertEquals(listOf("b" to 100, "a" to 75), applied.map { it.channel.id to it.score })
        assertTrue(MatchReason.PickedByUser in applied[0].reasons)

        choices.setLockCode("1234")
        // Surrounding whitespace is ignored when the code is checked.
        assertTrue(choices.checkLockCode(" 1234 "))
        assertFalse(choices.checkLockCode("1235"))
        // Reload from the blob; then sync the lock to a second device.
        val reloaded = ChannelChoices(blob).also { it.use("pl") }
        assertEquals("b", reloaded.choiceFor(game))
        // A freshly reloaded instance still has a document waiting to sync.
        val doc = assertNotNull(reloaded.pending(0))
        val other = ChannelChoices(MemoryBlobStore())
        // merge takes in both the lock and the playlist's pick, even before use selects that
        // playlist on this instance.
        other.merge(doc)
        assertTrue(other.checkLockCode("1234"))
        assertEquals("b", other.also { it.use("pl") }.choiceFor(game))
        // Once it has adopted the remote document, this instance has nothing of its own to send.
        assertNull(other.pending(0))
    }

    @Test
    fun `merge keeps the newer playlist and the newer lock, local on ties`() = runTest {
        var now = 100L
        // The lambda supplies stamps. Changing now between calls gives each update its own stamp.
        val mine = ChannelChoices(MemoryBlobStore()) { now }
        mine.toggleFavourite("x") // stamp 100 on ""; not shared
        mine.updateGroups("p1") { it.copy(hidden = setOf("mine")) } // 100
        mine.updateGroups("p2") { it.copy(hidden = setOf("mine")) } // 100
        mine.setLockCode("1111") // lock 100
        now = 50
        val theirs = ChannelChoices(MemoryBlobStore()) { now }
        theirs.updateGroups("p1") { it.copy(hidden = setOf("theirs")) } // 50 -> older
        now = 200
        theirs.updateGroups("p2") { it.copy(hidden = setOf("theirs")) } // 200 -> newer
        theirs.updateGroups("p3") { it.copy(hidden = setOf("theirs")) }
        theirs.setLockCode("2222") // 200 -> newer
        // p1: local 100 beats remote 50. p2: remote 200 beats local 100. p3 exists only remotely
        // and is added. The lock stamped 200 replaces the one stamped 100.
        mine.merge(theirs.pending(0)!!)
        assertEquals(mapOf("p1" to setOf("mine"), "p2" to setOf("theirs"), "p3" to setOf("theirs")),
            mine.groups.value.mapValues { it.value.hidden })
        assertTrue(mine.checkLockCode("2222"))
        assertNotNull(mine.pending(0)) // p1 differs from the remote, so it goes back up
        // An equal stamp keeps the local copy.
        val tie = ChannelChoices(MemoryBlobStore()) { 100 }
        // Its p1 stamp is 100, the same as the local one.
        tie.updateGroups("p1") { it.copy(hidden = setOf("tie")) }
        mine.merge(tie.pending(0)!!)
        assertEquals(setOf("mine"), mine.groups.value["p1"]!!.hidden)
    }

    @Test
    fun `a v1 blob upgrades with its groups, lock and legacy picks`() = runTest {
        val blob = MemoryBlobStore()
        // A v1 document: team picks and favourites are not keyed by playlist, while groups and the
        // lock code are top-level fields.
        blob.write("""{"teams":{"t1":"c9"},"favourites":["c1"],"groups":{"pl":{"hidden":["Adult"]}},"lockCode":"h"}""".encodeToByteArray())
        val choices = ChannelChoices(blob)
        assertTrue(choices.hasLockCode)
        assertEquals(setOf("Adult"), choices.groups.value["pl"]!!.hidden)
        // The upgraded data is waiting to sync straight after loading.
        assertNotNull(choices.pending(0))
        // The legacy favourites and team picks appear only once a playlist is selected. The game's
        // team t1 maps to c9.
        choices.use("pl")
        assertEquals(listOf("c1"), choices.favouriteOrder.value)
        assertEquals("c9", choices.choiceFor(game))
        assertEquals(setOf("Adult"), ChannelChoices(blob).groups.value["pl"]!!.hidden) // stored as v2
    }

    @Test
    fun `custom groups, moves, hidden groups and naming per playlist`() = runTest {
        val choices = ChannelChoices(MemoryBlobStore())
        // The name is given with padding, and one member appears twice.
        val id = choices.createGroup("pl", " Mine ", listOf("a", "b", "a"))
        assertTrue(CustomGroup.isCustom(id))
        choices.setInGroup("pl", id, "c", member = true)
        choices.moveInGroup("pl", id, "c", by = -5)
        choices.renameGroup("pl", id, "  ")
        // The name is trimmed and the duplicate a is dropped. c is appended, then moved as far up
        // as it can go. The blank rename leaves the name unchanged.
        assertEquals(listOf(CustomGroup(id, "Mine", listOf("c", "a", "b"))), choices.custom.value["pl"])
        // Moves the custom group one place up in the given order, hides News and locks the custom
        // group.
        choices.updateGroups("pl") { it.move(listOf("News", "Sport", id), id, -1).copy(hidden = setOf("News"), locked = setOf(id)) }
        assertEquals(listOf("News", id, "Sport"), choices.groups.value["pl"]!!.arrange(listOf("News", "Sport", id)))
        choices.deleteGroup("pl", id)
        // Deleting the group removes it from the order and from the locked set. The hidden News
        // group stays hidden.
        assertEquals(GroupPrefs(order = listOf("News", "Sport"), hidden = setOf("News")), choices.groups.value["pl"])

        choices.renameChannel("pl", "2", "  My Two ")
        choices.updateNaming("pl") { it.copy(dropCountryTags = true, dropQualityTags = true) }
        val naming = choices.naming.value.getValue("pl")
        // The user's name for channel 2 replaces the provider's. Channel 1 loses its country tag
        // and its quality mark.
        val shown = naming.apply(listOf(Channel("1", "UK: Sky Sports FHD"), Channel("2", "DE: Zwei")))
        assertEquals(listOf("Sky Sports", "My Two"), shown.map { it.name })
        assertEquals("UK: Sky Sports FHD", shown[0].providerName)
        // Applying default naming to the already renamed list gives back the provider name. So
        // apply starts from providerName rather than from name.
        assertEquals("UK: Sky Sports FHD", ChannelNaming().apply(shown)[0].name)
    }

    @Test
    fun `tidy strips known country tags and quality marks but never empties a name`() {
        val all = ChannelNaming(dropCountryTags = true, dropQualityTags = true, dropWords = listOf("VIP"))
        // The two country tags joined by a slash, the bracketed quality mark and the dropped word
        // VIP all go.
        assertEquals("beIN Sports 1", ChannelNameTidy.tidy("ARA / UKIE: beIN Sports 1 [FHD] VIP", all))
        // A leading HD stays part of the name here, and only the trailing HEVC is removed.
        assertEquals("HD Sports", ChannelNameTidy.tidy("HD Sports HEVC", all))
        // ZZ is not taken as a country tag, so the prefix stays.
        assertEquals("ZZ: Local", ChannelNameTidy.tidy("ZZ: Local", all))
        // A bracket that holds more than a quality mark is kept whole.
        assertEquals("Movies (FHD Live)", ChannelNameTidy.tidy("Movies (FHD Live)", all))
    }
}
