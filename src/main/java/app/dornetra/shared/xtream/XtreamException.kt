package app.dornetra.shared.xtream

import app.dornetra.shared.i18n.Message
import app.dornetra.shared.i18n.Messages

/** Why an Xtream call failed; each message is ready to show to the user. */
sealed class XtreamException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    /** The provider rejected the username or password (401/403, `auth: 0`, or no `user_info`). */
    class InvalidLogin : XtreamException(Messages.text(Message.XTREAM_INVALID_LOGIN))

    /** The login is known but the account is expired, banned or disabled. */
    class AccountNotActive(val status: XtreamAccountStatus) :
        XtreamException(Messages.text(Message.XTREAM_NOT_ACTIVE, status.name.lowercase()))

    /** The provider answered with a non-success HTTP status. */
    class Http(val code: Int) : XtreamException(
        if (code == 404) Messages.text(Message.XTREAM_404) else Messages.text(Message.XTREAM_HTTP, code),
    )

    /** The provider answered, but not with the JSON expected. */
    class Malformed(detail: String) : XtreamException(Messages.text(Message.XTREAM_MALFORMED, detail))

    /** The provider could not be reached; the message names the likely reason. */
    class Network(cause: Throwable) : XtreamException(NetworkFailure.of(cause).message, cause)
}
