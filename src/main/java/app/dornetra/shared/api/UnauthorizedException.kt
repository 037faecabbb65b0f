package app.dornetra.shared.api

/** 401 unauthorized. */
class UnauthorizedException(message: String) : ApiException(401, "unauthorized", message)
