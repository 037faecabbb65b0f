package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Event summary in a room roster.
 *
 * @param id Event id.
 * @param name Event name.
 * @param league League name, or null if unset.
 * @param startAt Scheduled start.
 * @param status Event lifecycle status.
 * @param opensAt Chat opens.
 * @param closesAt Chat closes.
 * @param open Current open-window flag.
 * @param leagueId League id; optional.
 */
@Serializable
data class ChatModRoomEvent (

    /* Event id. */
    @SerialName("id")
    val id: kotlin.String,

    /* Event name. */
    @SerialName("name")
    val name: kotlin.String,

    /* League name, or null if unset. */
    @SerialName("league")
    val league: kotlin.String?,

    /* Scheduled start. */
    @SerialName("startAt")
    val startAt: kotlin.time.Instant,

    /* Event lifecycle status. */
    @SerialName("status")
    val status: kotlin.String,

    /* Chat opens. */
    @SerialName("opensAt")
    val opensAt: kotlin.time.Instant,

    /* Chat closes. */
    @SerialName("closesAt")
    val closesAt: kotlin.time.Instant,

    /* Current open-window flag. */
    @SerialName("open")
    val open: kotlin.Boolean,

    /* League id; optional. */
    @SerialName("leagueId")
    val leagueId: kotlin.String? = null

)
