/*
 * Keeps a bounded, live view of one event's chat and feeds it from a socket that reconnects after
 * drops. run() opens the transport, decodes each incoming frame with ChatProtocol.parse and hands
 * it to apply, which folds it into the immutable ChatState held in a state flow. send, react,
 * block and retry change that same state at once and then write to whichever socket run() last
 * stored. Heart taps go to a separate burst flow, and apply's count frames are reduced by the taps
 * already burst locally. start must run before anything can be sent, since sends fail while no
 * socket is stored.
 */
package app.dornetra.shared.chat

import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The live chat for one event. It connects on [start], reconnects with backoff and
 *  exposes its state and reaction bursts as flows. */
class ChatRoom(
  val eventId: String,
  private val transport: ChatTransport,
  private val scope: CoroutineScope,
  blocked: Set<String> = emptySet(),
  private val clock: Clock = Clock.System,
  private val maxLines: Int = 250,
) {
  private val _state = MutableStateFlow(ChatState())
  val state: StateFlow<ChatState> = _state.asStateFlow()

  /**
   * With 64 extra slots and DROP_OLDEST, tryEmit never suspends. When the buffer is full, the
   * oldest burst is dropped.
   */
  private val _bursts = MutableSharedFlow<ReactionBurst>(
    extraBufferCapacity = 64,
    onBufferOverflow = BufferOverflow.DROP_OLDEST,
  )
  val bursts: SharedFlow<ReactionBurst> = _bursts.asSharedFlow()

  /**
   * Both the Hello and Message paths read this, so a block also filters history delivered after a
   * reconnect.
   */
  private val blocked = MutableStateFlow(blocked)
  private var socket: ChatSocket? = null
  private var job: Job? = null
  // Our own heart taps not yet seen in a count frame, counted out of the frame's burst (the
  // react path bursts our taps locally, so they must not be counted twice).
  private val ownReactions = mutableMapOf<String, Int>()

  /** Start the connection. Safe to call again after [stop]. */
  fun start() {
    // A second start while the loop is running is ignored, so two loops never race over the same
    // socket field.
    if (job?.isActive == true) return
    job = scope.launch { run() }
  }

  /** Close the socket and stop. History survives until the room is dropped. */
  fun stop() {
    job?.cancel()
    // The socket is copied into a local before the field is cleared, so the close in the new
    // coroutine still reaches it.
    val s = socket
    socket = null
    scope.launch { runCatching { s?.close() } }
  }

  private suspend fun run() {
    // The delay doubles from 1 s up to a 30 s cap (1, 2, 4, 8, 16, then 30 s). Each wait adds up
    // to 499 ms of random jitter.
    var backoff = 1000L
    while (scope.isActive) {
      try {
        val s = transport.open(eventId)
        socket = s
        backoff = 1000L // a good connect resets the backoff
        // Ping the socket every 30 seconds while connected.
        val pinger = scope.launch {
          while (this.isActive) {
            delay(30000L)
            runCatching { s.send("ping") }
          }
        }
        try {
          s.incoming.collect { raw ->
            ChatProtocol.parse(raw)?.let(::apply)
          }
        } finally {
          pinger.cancel()
        }
        // Frames ended on their own. Closed or banned frames set the state; otherwise the
        // socket dropped and we retry below.
        if (!_state.value.open) return
      } catch (e: ChatRefusedException) {
        _state.update {
          it.copy(connection = if (e.banned) Connection.Banned else Connection.Closed, error = e.message)
        }
        return
      } catch (e: CancellationException) {
        // This is rethrown so that cancelling the job from stop ends the loop instead of counting
        // as a failed connect.
        throw e
      } catch (_: Exception) {
        _state.update { it.copy(error = "Can't reach chat. Retrying.") }
      }
      // The socket is cleared before the wait, so sends made during the wait fail at once as
      // offline.
      socket = null
      _state.update { it.copy(connection = Connection.Reconnecting) }
      delay(backoff + Random.nextLong(500))
      backoff = (backoff * 2).coerceAtMost(30000L)
    }
  }

  internal fun apply(frame: ServerFrame) {
    when (frame) {
      is ServerFrame.Hello -> _state.update { s ->
        val mine = frame.you.chatId
        // Keep our own pending or failed lines across a reconnect.
        val pending = s.lines.filter { it.pending || it.failed != null }
        // The closing time comes from the server but is checked against the local clock. A room
        // past it opens as Closed even on a fresh connect.
        val closedByClock = clock.now().toEpochMilliseconds() >= frame.closesAt
        s.copy(
          connection = if (closedByClock) Connection.Closed else Connection.Live,
          lines = (frame.messages.filter { it.chatId !in blocked.value }
            .map { ChatLine(it, it.chatId == mine) } + pending).takeLast(maxLines),
          online = frame.online,
          me = frame.you,
          reactions = frame.reactions.ifEmpty { DEFAULT_REACTIONS },
          closesAt = frame.closesAt,
          error = null,
        )
      }

      is ServerFrame.Message -> {
        val m = frame.message
        if (m.chatId in blocked.value) return
        _state.update { s ->
          if (s.lines.any { it.message.id == m.id && !it.pending }) return@update s
          // Our own send echoed back: replace the pending line in place.
          val mine = m.chatId == s.me?.chatId
          // The echo is matched to the oldest pending line with the same text. If the same text
          // was sent twice, the first copy is confirmed first.
          val pendingIndex = if (mine) s.lines.indexOfFirst { it.pending && it.message.text == m.text } else -1
          val next = if (pendingIndex >= 0) {
            s.lines.toMutableList().also { it[pendingIndex] = ChatLine(m, mine = true, key = it[pendingIndex].key) }
          } else {
            s.lines + ChatLine(m, mine = mine)
          }
          s.copy(lines = next.takeLast(maxLines))
        }
      }

      is ServerFrame.Ack -> _state.update { s ->
        s.copy(
          lines = s.lines.map {
            // A line is matched by the nonce it kept as key. distinctBy drops a copy when the echo
            // and the ack both left a line with the server id, and it keeps the earlier one.
            if (it.key == frame.nonce && it.pending) it.copy(message = it.message.copy(id = frame.id), pending = false)
            else it
          }.distinctBy { it.message.id },
        )
      }

      is ServerFrame.Refused -> _state.update { s ->
        val until = frame.retryMs?.let { clock.now().toEpochMilliseconds() + it } ?: s.slowUntil
        s.copy(
          connection = if (frame.code == "closed") Connection.Closed else s.connection,
          lines = s.lines.map { if (it.key == frame.nonce) it.copy(pending = false, failed = frame.message) else it },
          notice = frame.message,
          slowUntil = until,
        )
      }

      is ServerFrame.Removed -> _state.update { s ->
        s.copy(lines = s.lines.filterNot { it.message.id in frame.ids })
      }

      is ServerFrame.Reactions -> {
        // Our own taps were already burst locally, so burst only the difference.
        frame.counts.forEach { (emoji, n) ->
          val own = ownReactions[emoji] ?: 0
          // Own taps are taken off the count. With 3 taps not yet seen and a count of 5, 2 others
          // are burst and 0 remain. With 3 taps and a count of 2, nothing is burst and 1 remains
          // for the next frame.
          val others = (n - own).coerceAtLeast(0)
          ownReactions[emoji] = (own - n).coerceAtLeast(0)
          if (others > 0) _bursts.tryEmit(ReactionBurst(emoji, others))
        }
      }

      is ServerFrame.Online -> _state.update { it.copy(online = frame.online) }
      is ServerFrame.You -> _state.update {
        // A user who is still muted keeps the current notice. Otherwise the notice is cleared.
        it.copy(me = frame.you, notice = if (frame.you.mutedUntil != null) it.notice else null)
      }
      is ServerFrame.Closed -> _state.update {
        it.copy(connection = if (frame.reason == "banned") Connection.Banned else Connection.Closed)
      }
    }
  }

  /** Send one line. Returns false without sending when the room blocks it. */
  fun send(text: String): Boolean {
    val message = text.trim()
    val current = _state.value
    val me = current.me ?: return false
    if (message.isEmpty() || !current.canPost) return false
    val now = clock.now().toEpochMilliseconds()
    if (current.muted(now)) return false
    if (now < current.slowUntil) return false
    // The nonce is an unsigned random 64-bit value in base 36. It is the line's key and its
    // temporary id until the ack brings the server id.
    val nonce = "n" + Random.nextLong().toULong().toString(36)
    val line = ChatLine(
      message = ChatMessage(nonce, me.chatId, me.name, me.colour, me.pro, message, now, false),
      mine = true,
      pending = true,
      key = nonce,
    )
    // The line appears at once as pending. Ack, Message or Refused later settle it by its nonce.
    _state.update { it.copy(lines = (it.lines + line).takeLast(maxLines), notice = null) }
    scope.launch {
      val sent = runCatching {
        val s = socket ?: error("offline")
        s.send(ChatProtocol.send(message, nonce))
      }
      // Only a failed write marks the line here. A refusal from the server comes back later as a
      // Refused frame.
      if (sent.isFailure) {
        _state.update { s ->
          s.copy(lines = s.lines.map {
            if (it.key == nonce) it.copy(pending = false, failed = "Not sent. You're offline.") else it
          })
        }
      }
    }
    // True means the line was queued locally, not that it reached the server.
    return true
  }

  /** Tap a heart. The burst plays locally at once, the frame follows. */
  fun react(emoji: String) {
    if (!_state.value.open) return
    // This counts taps that a later Reactions frame will subtract.
    ownReactions[emoji] = (ownReactions[emoji] ?: 0) + 1
    _bursts.tryEmit(ReactionBurst(emoji, 1, mine = true))
    scope.launch { runCatching { socket?.send(ChatProtocol.react(emoji)) } }
  }

  /** Block a user: drop their lines and ignore their messages from now on. */
  fun block(chatId: String) {
    blocked.update { it + chatId }
    _state.update { s -> s.copy(lines = s.lines.filterNot { it.message.chatId == chatId }) }
  }

  fun dismissNotice() = _state.update { it.copy(notice = null) }

  /** Retry a failed line by sending it again as a new one. */
  fun retry(key: String) {
    val line = _state.value.lines.firstOrNull { it.key == key } ?: return
    // The old line is removed, and send adds the text again as a new pending line with a fresh
    // nonce.
    _state.update { s -> s.copy(lines = s.lines.filterNot { it.key == key }) }
    send(line.message.text)
  }
}

/** The reactions offered by default. */
val DEFAULT_REACTIONS = listOf("🔥", "👏", "😱", "😂", "😤", "💔", "🎉", "🙌")
