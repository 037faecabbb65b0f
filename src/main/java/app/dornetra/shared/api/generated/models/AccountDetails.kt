package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

/**
 * Account details
 */
@Serializable
data class AccountDetails (
    val country: String? = null,

    val timeZone: String? = null
)
