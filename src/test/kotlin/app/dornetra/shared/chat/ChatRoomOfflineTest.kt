/*
 * Runs ChatRoom over DemoChatTransport inside runTest, advancing virtual time to observe the
 * room's state flow: a live demo room with a profile, a pending line confirmed by the transport, a
 * refused link, and a room that closes when no profile is supplied.
 */
package app.dornetra.shared.chat

import kotlin.test.*
import kotlinx.coroutines.test.runTest

class ChatRoomOfflineTest {
    private val me = ChatProfile("me01", "Sam", null, 0x123456)

    @Test
    fun `the demo room says hello, acknowledges our line once and refuses a link`() = runTest {
        val room = ChatRoom("demo-e1", DemoChatTransport({ me }), backgroundScope)
        room.start()
        // runCurrent runs what start queued on the test scheduler, so the state can be read.
        testScheduler.runCurrent()
        val hello = room.state.value
        assertEquals(Connection.Live, hello.connection)
        assertEquals(14, hello.lines.size)
        assertEquals("me01", hello.me?.chatId)
        assertTrue(hello.canPost)

        assertTrue(room.send("  come on  "))
        assertTrue(room.state.value.lines.last().pending)
        // 200 ms of virtual time lets the demo transport acknowledge the line.
        testScheduler.advanceTimeBy(200)
        val mine = room.state.value.lines.filter { it.mine }
        assertEquals(1, mine.size)
        assertEquals("come on", mine[0].message.text)
        assertFalse(mine[0].pending)
        assertNotEquals(mine[0].key, mine[0].message.id) // carries the server id now

        assertTrue(room.send("see www.example.com"))
        testScheduler.advanceTimeBy(200)
        val refused = room.state.value.lines.last()
        // The refusal is kept on the line itself and mirrored in the room notice.
        assertEquals("Links, addresses and playlists can't be posted in chat.", refused.failed)
        assertEquals(refused.failed, room.state.value.notice)
        assertFalse(room.send("   "))
        room.stop()
    }

    @Test
    fun `without a chat profile the room closes with the reason`() = runTest {
        val room = ChatRoom("demo-e1", DemoChatTransport({ null }), backgroundScope)
        room.start()
        testScheduler.runCurrent()
        assertEquals(Connection.Closed, room.state.value.connection)
        assertEquals("Pick a chat name first.", room.state.value.error)
        assertFalse(room.send("hi"))
    }
}
