/*
 * Describes one chat room entry as a serializable record: its name, optional league, start and
 * close instants, status text, online and message counts.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable

data class ChatRoomListRoomsInner (
    val id: kotlin.String,
    val name: kotlin.String,
    val league: kotlin.String?,
    val startAt: kotlin.time.Instant,
    val closesAt: kotlin.time.Instant,
    val status: kotlin.String,
    val online: kotlin.Int,
    val messages: kotlin.Int,
    val lastMessageAt: kotlin.time.Instant?,
    val leagueId: kotlin.String? = null
)
