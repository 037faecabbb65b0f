/*
 * Defines a serializable channel group, whose companion recognizes custom ids by prefix and
 * creates new ones from a random base-36 number.
 */
package app.dornetra.shared.match

import kotlinx.serialization.Serializable
import kotlin.random.Random

/**
 * A user-defined group of channels, holding a list of channel ids.
 * Its id carries the "my:" prefix that marks custom groups.
 */
@Serializable
data class CustomGroup(
    val id: String,
    val name: String,
    val channels: List<String> = emptyList(),
) {
    companion object {
        private const val PREFIX = "my:"

        fun isCustom(groupId: String): Boolean = groupId.startsWith(PREFIX)

        /**
         * Converting with toULong keeps a minus sign out of the id, because -1 becomes 2^64-1
         * before it is written in base 36.
         */
        fun newId(random: Random = Random): String =
            PREFIX + random.nextLong().toULong().toString(36)
    }
}
