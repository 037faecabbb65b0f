/*
 * Serializable response body holding exactly one Passkey under the JSON key passkey.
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
public data class RenamePasskey200Response(
    public val passkey: Passkey,
)
