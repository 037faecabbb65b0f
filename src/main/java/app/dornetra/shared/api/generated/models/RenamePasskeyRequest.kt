/*
 * Serializable request body carrying two required strings, id and name, under those same JSON
 * keys.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Suppress(
    "ArrayInDataClass",
    "EnumEntryName",
    "RemoveRedundantQualifierName",
    "UnusedImport"
)
@Serializable
public data class RenamePasskeyRequest(
    public val id: String,
    public val name: String,
)
