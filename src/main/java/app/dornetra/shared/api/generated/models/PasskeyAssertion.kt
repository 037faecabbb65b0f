package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Passkey assertion; [response] carries the raw credential JSON.
 */
@Serializable
data class PasskeyAssertion(
    val response: JsonObject
)
