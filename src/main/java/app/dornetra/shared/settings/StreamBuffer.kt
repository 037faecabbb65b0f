/*
 * Lists the player's buffer sizes, each with a display label and a one-line explanation;
 * serialization stores the constant name, not the label.
 */
package app.dornetra.shared.settings

import kotlinx.serialization.Serializable

/**
 * How much time the player reserves between the network and the screen.
 *
 * This is what decides how long a channel takes to appear, and what
 * keeps it watchable when the connection stumbles mid match.
 */
@Serializable
enum class StreamBuffer(val label: String, val detail: String) {
    /**
     * Declared first, so entries and any list built from it show Normal first.
     */
    Normal("Normal", "A balance of quick starts and smooth play"),
    Large("Large", "Rides out a shaky connection; channels take a moment longer to start"),
    Small("Small", "Channels start sooner; a shaky connection stalls sooner"),
}
