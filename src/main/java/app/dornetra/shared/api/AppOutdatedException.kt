package app.dornetra.shared.api

/** The app version is too old for the API (426). */
class AppOutdatedException(private val minVersion: String?, message: String) :
  ApiException(status = 426, code = "app_outdated", message = message)
