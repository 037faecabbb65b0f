/*
 * Serializable wrapper whose single follows property carries a list of Follow values.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class ListFollows200Response(

    val follows: List<Follow>
)
