/*
 * Models an API error body: a required code from a fixed set, a message, and three optional fields
 * that default to null.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * With null defaults, limit, max and minVersion are optional on input, so a body holding only
 * error and message still decodes.
 */
@Serializable
public data class Error(
    public val error: app.dornetra.shared.api.generated.models.Error.Error,
    public val message: String,
    public val limit: LimitName? = null,
    public val max: Int? = null,
    public val minVersion: String? = null,
) {
    /**
     * Shares the outer class's name, hence the fully qualified property type; an unlisted code
     * fails decoding.
     */
    @Serializable
    public enum class Error(public val `value`: String) {
        @SerialName(value = "invalid_request")
        INVALID_REQUEST("invalid_request"),
        @SerialName(value = "unauthorized")
        UNAUTHORIZED("unauthorized"),
        @SerialName(value = "forbidden")
        FORBIDDEN("forbidden"),
        @SerialName(value = "owner_only")
        OWNER_ONLY("owner_only"),
        @SerialName(value = "not_found")
        NOT_FOUND("not_found"),
        @SerialName(value = "plan_limit")
        PLAN_LIMIT("plan_limit"),
        @SerialName(value = "handle_taken")
        HANDLE_TAKEN("handle_taken"),
        @SerialName(value = "wrong_pin")
        WRONG_PIN("wrong_pin"),
        @SerialName(value = "app_outdated")
        APP_OUTDATED("app_outdated"),
        @SerialName(value = "rate_limited")
        RATE_LIMITED("rate_limited"),
        @SerialName(value = "server_error")
        SERVER_ERROR("server_error"),
    }
}
