/*
 * Defines a closed set of moderator commands, so an exhaustive when must cover Remove, Mute and
 * Ban.
 */
package app.dornetra.shared.chat

/**
 * A moderator's command.
 */
sealed interface ModAction {
    data class Remove(val eventId: String, val messageId: String) : ModAction

    data class Mute(val chatId: String, val eventId: String, val hours: Double) : ModAction

    /**
     * Only Ban allows hours to be null.
     */
    data class Ban(val chatId: String, val eventId: String, val hours: Double?) : ModAction
}
