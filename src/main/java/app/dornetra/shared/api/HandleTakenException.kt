package app.dornetra.shared.api

/** The requested handle is already taken (409). */
class HandleTakenException(message: String) :
  ApiException(status = 409, code = "handle_taken", message = message)
