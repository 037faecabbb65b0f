/*
 * Enumerates six limit names that kotlinx serialization reads and writes by the lowercase string
 * in each SerialName, which is the same string stored in value.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Values: playlists,follows,devices,profiles,multiview,recording
 */
@Suppress("unused")
@Serializable
enum class LimitName(val value: String) {
    @SerialName(value = "playlists") PLAYLISTS("playlists"),
    @SerialName(value = "follows") FOLLOWS("follows"),
    @SerialName(value = "devices") DEVICES("devices"),
    @SerialName(value = "profiles") PROFILES("profiles"),
    @SerialName(value = "multiview") MULTIVIEW("multiview"),
    @SerialName(value = "recording") RECORDING("recording");

    /**
     * Returns the serialized name rather than the uppercase constant name.
     */
    override fun toString(): String = value
}
