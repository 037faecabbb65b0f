package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Passkey registration; [response] carries the raw credential JSON and
 * [name] is an optional label for the passkey.
 */
@Serializable
data class PasskeyRegistration(
    val response: JsonObject,
    val name: String? = null
)
