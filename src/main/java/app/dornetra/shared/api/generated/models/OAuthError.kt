/*
 * Models an OAuth error response decoded with kotlinx.serialization: the required "error" field
 * must match one of the Error constants, and the optional "error_description" field defaults to
 * null when absent.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * OAuth error response.
 */
@Serializable
public data class OAuthError(
    public val error: Error,
    @SerialName(value = "error_description")
    public val errorDescription: String? = null,
) {
    /**
     * Each constant's SerialName and its value hold the same string, so value gives the exact wire
     * code without going through the serializer.
     */
    @Serializable
    public enum class Error(
        public val `value`: String,
    ) {
        @SerialName(value = "authorization_pending")
        AUTHORIZATION_PENDING("authorization_pending"),
        @SerialName(value = "slow_down")
        SLOW_DOWN("slow_down"),
        @SerialName(value = "expired_token")
        EXPIRED_TOKEN("expired_token"),
        @SerialName(value = "access_denied")
        ACCESS_DENIED("access_denied"),
        @SerialName(value = "invalid_request")
        INVALID_REQUEST("invalid_request"),
        @SerialName(value = "invalid_grant")
        INVALID_GRANT("invalid_grant"),
        @SerialName(value = "invalid_client")
        INVALID_CLIENT("invalid_client"),
        @SerialName(value = "unauthorized")
        UNAUTHORIZED("unauthorized"),
        @SerialName(value = "server_error")
        SERVER_ERROR("server_error"),
    }
}
