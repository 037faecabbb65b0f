package app.dornetra.shared.auth

import app.dornetra.shared.api.DeviceCode

/** What the device sign-in screen has to show. */
sealed interface SignInState {
    /** Still asking the server for a code. */
    data object Starting : SignInState

    /** The code to show while polling. */
    data class ShowingCode(val code: DeviceCode) : SignInState

    /** The code ran out before sign-in was approved. */
    data object Expired : SignInState

    /** Sign-in approved; carries the session token. */
    data class Approved(val sessionToken: String) : SignInState

    /** Sign-in failed, with a message to show. */
    data class Failed(val message: String) : SignInState
}
