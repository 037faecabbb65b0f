package app.dornetra.shared.api

/** 403 `wrong_pin`: the PIN given was wrong. */
class WrongPinException(message: String) : ApiException(403, "wrong_pin", message)
