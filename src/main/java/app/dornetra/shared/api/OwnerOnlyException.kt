package app.dornetra.shared.api

/**
 * An action reserved for the account owner was attempted.
 * Code `owner_only`, HTTP 403.
 */
class OwnerOnlyException(message: String) : ApiException(403, "owner_only", message)
