/*
 * Drives FollowEditor over FakeDornetraApi: loading, a player search, following at the plan's
 * limit of three, and loading teams for an unknown and a known league.
 */
package app.dornetra.shared.follows

import app.dornetra.shared.api.FakeDornetraApi
import app.dornetra.shared.model.FollowKind
import kotlinx.coroutines.runBlocking
import kotlin.test.*

class FollowEditorTest {
    @Test
    fun followsAreEditedWithinThePlanLimit() = runBlocking<Unit> {
        val editor = FollowEditor(FakeDornetraApi())
        editor.load()
        assertTrue(editor.state.value.followsLoaded)
        assertEquals(3, editor.state.value.followLimit)
        editor.search("okafor", FollowKind.Player)
        val player = editor.state.value.results.single()
        assertEquals("Harbor City FC · Forward", player.detail)

        editor.follow(player)
        // Following at the limit only sets planLimitMessage; changed stays false.
        assertNotNull(editor.state.value.planLimitMessage)
        assertFalse(editor.changed)
        // Unfollowing one frees a slot, so toggle can then follow the player.
        editor.unfollow(editor.state.value.follows.first().id)
        editor.toggle(player)
        assertTrue(editor.state.value.isFollowed(player.id))
        assertTrue(editor.changed)
        assertNull(editor.state.value.planLimitMessage)

        editor.loadTeams("no-such-league")
        // A failed league load is recorded in failed.
        assertEquals(setOf("no-such-league"), editor.state.value.failed)
        editor.loadTeams("demo-l-coastal")
        assertEquals(4, editor.state.value.teams["demo-l-coastal"]?.size)
    }
}
