/*
 * Computes the names channels are shown under from a user's rename and tidy options. nameOf
 * prefers a rename by id, otherwise tidies the provider's name through ChannelNameTidy when any
 * tidy rule is on. apply runs each channel through nameOf and keeps the provider's text in
 * providerName, so later option changes start from it.
 */
package app.dornetra.shared.match

import kotlinx.serialization.Serializable

/**
 * The user's channel-name formatting options.
 */
@Serializable
data class ChannelNaming(
    val dropCountryTags: Boolean = false,
    val dropQualityTags: Boolean = false,
    /** Words the user never wants to see. */
    val dropWords: List<String> = emptyList(),
    /**
     * Per-channel names chosen by the user, keyed by the channel's id.
     * These win over everything, including the tidying rules.
     */
    val renames: Map<String, String> = emptyMap(),
) {
    /**
     * With both flags false and an empty dropWords list, names skip ChannelNameTidy.
     */
    val tidies: Boolean get() = dropCountryTags || dropQualityTags || dropWords.isNotEmpty()

    /** The name [channel] should be shown under, given these options. */
    fun nameOf(channel: Channel): String {
        // Always measure from the provider's name, never from a previous
        // application of these rules.
        val provider = channel.providerName ?: channel.name
        // The rename is shown verbatim, even if it contains a dropped word.
        renames[channel.id]?.let { return it }
        return if (tidies) ChannelNameTidy.tidy(provider, this) else provider
    }

    /**
     * Rewrite the channels' names according to these options.
     *
     * A channel whose shown name differs from the provider's keeps the
     * provider's name as [Channel.providerName]; one shown under the
     * provider's name gets it back as its name and loses [Channel.providerName].
     */
    fun apply(channels: List<Channel>): List<Channel> {
        // A channel that still carries providerName must get its name restored, so the list can't
        // be returned as is.
        if (!tidies && renames.isEmpty() && channels.all { it.providerName == null }) {
            // Nothing changes and there is nothing to restore: leave the
            // list untouched.
            return channels
        }
        return channels.map { ch ->
            val provider = ch.providerName ?: ch.name
            val shown = nameOf(ch)
            when {
                // Example: a channel renamed earlier whose options now leave it at provider "Sport
                // 1" gets "Sport 1" back and providerName cleared; an untouched channel is reused
                // unchanged.
                shown == provider -> if (ch.providerName == null) ch else ch.copy(name = provider, providerName = null)
                else -> ch.copy(name = shown, providerName = provider)
            }
        }
    }
}
