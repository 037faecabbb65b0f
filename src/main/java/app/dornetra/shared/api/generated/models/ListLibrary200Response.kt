/*
 * Serializable wrapper whose single library property carries a list of LibraryDoc values.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
data class ListLibrary200Response(

    val library: List<LibraryDoc>
)
