/*
 * Serializable error body for a lost seat. It carries an enum reason and a message. It optionally
 * carries a profile name, which defaults to null when the JSON omits it.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** This seat is no longer yours — you were bumped by another user, or your seat expired. */
@Serializable
public data class SeatGone(
    public val error: Error,
    public val message: String,
    public val byProfileName: String? = null,
) {
    /** Why the seat is no longer yours. */
    @Serializable
    public enum class Error(private val `value`: String) {
        @SerialName("bumped")
        BUMPED("bumped"),
        @SerialName("expired")
        EXPIRED("expired"),
        ;
    }
}
