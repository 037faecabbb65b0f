/*
 * Enumerates two library keys, each serialized as the lowercase string it carries.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Values: channels,progress
 */
@Suppress("unused")
@Serializable
enum class LibraryKey(val value: String) {
    @SerialName(value = "channels") CHANNELS("channels"),
    @SerialName(value = "progress") PROGRESS("progress");

    /**
     * Yields the wire string, so string interpolation matches the serialized form.
     */
    override fun toString(): String = value
}
