/*
 * Lists the sports as serializable constants, each with a lowercase wire string. Each @SerialName
 * matches the constant's value, so the serialized form and toString() give the same text.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class Sport(val value: String) {

    @SerialName("soccer")
    SOCCER("soccer"),

    @SerialName("american_football")
    AMERICAN_FOOTBALL("american_football"),

    @SerialName("basketball")
    BASKETBALL("basketball"),

    @SerialName("ice_hockey")
    ICE_HOCKEY("ice_hockey"),

    @SerialName("baseball")
    BASEBALL("baseball"),

    @SerialName("rugby")
    RUGBY("rugby"),

    @SerialName("cricket")
    CRICKET("cricket"),

    @SerialName("tennis")
    TENNIS("tennis"),

    @SerialName("motorsport")
    MOTORSPORT("motorsport"),

    @SerialName("fighting")
    FIGHTING("fighting"),

    @SerialName("other")
    OTHER("other");

    /**
     * Returns value rather than the constant name, so string interpolation of SOCCER yields
     * "soccer", not "SOCCER".
     */
    override fun toString(): String = value
}
