package app.dornetra.shared.settings

import kotlinx.serialization.Serializable

/**
 * Remote-control preferences. `keys` maps key codes to the [RemoteAction] they trigger.
 */
@Serializable
data class ControlPrefs(
    val startOnLastChannel: Boolean = false,
    val reverseChannelKeys: Boolean = false,
    val keys: Map<Long, RemoteAction> = emptyMap(),
)
