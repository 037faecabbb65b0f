/*
 * Serializable store of reminders and last chosen lead; missing fields take defaults.
 */
package app.dornetra.shared.guide

import kotlinx.serialization.Serializable

@Serializable
data class RemindersDocument(
    val reminders: List<GuideReminder> = emptyList(),
    /** The lead last chosen. */
    val lastLead: Int = 2
)
