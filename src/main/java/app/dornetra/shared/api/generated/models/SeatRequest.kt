/*
 * Serializable request body for a seat on a playlist: playlistId is required, and every other
 * field is nullable and defaults to null when omitted.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.Serializable

@Serializable
public data class SeatRequest(
    public val playlistId: String,
    public val title: String? = null,
    public val eventId: String? = null,
    public val providerActive: Int? = null,
    public val force: Boolean? = null,
    public val tile: Int? = null,
    public val recording: Boolean? = null,
)
