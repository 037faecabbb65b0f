package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

/**
 * @param integrityToken Optional integrity token sent with the request.
 */
@Serializable
public data class EntitlementTokenRequest(
    val integrityToken: String? = null,
)
