/*
 * Serializable saved choices whose fields all default to empty, so a missing field decodes as an
 * empty map or list.
 */
package app.dornetra.shared.match

import kotlinx.serialization.Serializable

/**
 * Saved event, team and league choices, plus the favourite and recent lists.
 */
@Serializable
data class LegacyChoices(
    val events: Map<String, String> = emptyMap(),
    val teams: Map<String, String> = emptyMap(),
    val leagues: Map<String, String> = emptyMap(),
    val favourites: List<String> = emptyList(),
    val recent: List<String> = emptyList(),
) {
    /**
     * Compares against an all-default instance, so one entry in any map or list makes this true.
     */
    val isNotEmpty: Boolean get() = this != LegacyChoices()
}
