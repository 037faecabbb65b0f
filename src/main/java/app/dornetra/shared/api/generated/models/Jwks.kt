/*
 * Serializable key set holding a list of JwksKeysInner entries.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Jwks(
    @SerialName(value = "keys")
    val propertyKeys: List<JwksKeysInner>,
)
