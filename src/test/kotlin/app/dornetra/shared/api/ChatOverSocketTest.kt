package app.dornetra.shared.api

import app.dornetra.shared.chat.ChatMe
import app.dornetra.shared.chat.ChatRoom
import app.dornetra.shared.chat.Connection
import app.dornetra.shared.chat.ModAction
import app.dornetra.shared.chat.ReportReason
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.first
import kotlin.test.*

class ChatOverSocketTest {
    @Test
    fun roomsTalkThroughTheServerSocket() = runBlocking<Unit> {
        AccountStand().use { s ->
            val api = s.signedIn()
            // SupervisorJob keeps one room's failure from cancelling the others, and the scope is
            // cancelled in finally so the rooms' coroutines end with the test.
            val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
            try {
                val guest = ChatRoom("e1", api.chat, scope).apply { start() }
                val hello = withTimeout(5000) { guest.state.first { it.connection == Connection.Live } }
                assertFalse(hello.canPost)
                assertFalse(guest.send("hi"))
                guest.stop()

                assertNull(api.chatMe().profile)
                val profile = api.saveChatProfile("Sam", "t1", acceptRules = true)
                assertEquals(profile.chatId, api.chatMe().profile?.chatId)
                val a = ChatRoom("e1", api.chat, scope).apply { start() }
                val b = ChatRoom("e1", api.chat, scope).apply { start() }
                // Room b waits until both rooms are counted online, so a message sent from room a
                // cannot go out before b is in the room.
                withTimeout(5000) { b.state.first { it.canPost && it.online >= 2 } }
                withTimeout(5000) { a.state.first { it.canPost } }
                // The burst listener starts before the reaction is sent, so it is already waiting
                // when the reaction goes out.
                val burst = scope.async { b.bursts.first() }
                assertTrue(a.send("come on"))
                // This waits until the sender's own line is no longer pending, and single() also
                // checks that no other line is shown.
                val mine = withTimeout(5000) { a.state.first { s -> s.lines.any { !it.pending } } }.lines.single()
                assertTrue(mine.mine)
                val seen = withTimeout(5000) { b.state.first { it.lines.isNotEmpty() } }.lines.single()
                // The receiving room shows the same text and message id as the sender's confirmed
                // line.
                assertEquals("come on" to mine.message.id, seen.message.text to seen.message.id)
                a.react("🔥")
                assertEquals("🔥", withTimeout(5000) { burst.await() }.emoji)

                api.blockInChat("x1")
                assertEquals(setOf("x1"), api.chatBlocks())
                api.reportChatMessage("e1", mine.message.id, ReportReason.entries.first())
                api.moderateChat(ModAction.Remove("e1", mine.message.id))
            } finally {
                scope.cancel()
            }
        }
    }

    @Test
    fun aBannedViewerIsRefusedTheRoom() = runBlocking<Unit> {
        val banned = object : DornetraApi by FakeDornetraApi() {
            override suspend fun chatMe() = ChatMe(null, banned = true)
        }
        AccountStand(banned).use { s ->
            val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
            val room = ChatRoom("e1", s.signedIn().chat, scope).apply { start() }
                        // This waits for the room to close rather than for a specific state, and
                        // then checks that the reason is a ban.
                        val state = withTimeout(5000) { room.state.first { !it.open } }
            assertEquals(Connection.Banned, state.connection)
            scope.cancel()
        }
    }
}
