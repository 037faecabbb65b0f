/*
 * Maps each event lifecycle state to its lowercase wire string, used by @SerialName in JSON and by
 * toString.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Event lifecycle status.
 */
@Serializable
public enum class EventStatus(
    public val `value`: String,
) {
    @SerialName(value = "scheduled")
    SCHEDULED("scheduled"),
    @SerialName(value = "live")
    LIVE("live"),
    @SerialName(value = "finished")
    FINISHED("finished"),
    @SerialName(value = "postponed")
    POSTPONED("postponed"),
    @SerialName(value = "cancelled")
    CANCELLED("cancelled"),
    ;

    /**
     * Returns the wire token, so interpolating LIVE yields "live", not "LIVE".
     */
    override fun toString(): String = value
}
