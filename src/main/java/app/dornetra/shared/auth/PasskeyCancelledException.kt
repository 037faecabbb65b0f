package app.dornetra.shared.auth

/**
 * The person closed the passkey prompt.
 */
class PasskeyCancelledException : Exception("Passkey prompt closed")
