/*
 * Defines the entity kinds; each is serialized as, and prints as, its lowercase API string.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Values: LEAGUE,TEAM,PLAYER
 */
@Serializable
public enum class EntityKind(public val value: String) {
    /**
     * Keep each SerialName equal to its constructor value, or the JSON form and toString output
     * will differ.
     */
    @SerialName(value = "league") LEAGUE("league"),
    @SerialName(value = "team") TEAM("team"),
    @SerialName(value = "player") PLAYER("player");

    /**
     * Returns the API value instead of the enum constant name.
     */
    override fun toString(): String = value
}
