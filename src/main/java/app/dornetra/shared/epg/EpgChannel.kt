/*
 * Holds a channel id together with its list of display names.
 */
package app.dornetra.shared.epg

public data class EpgChannel(
    public val id: String,
    private val displayNames: List<String>,
)
