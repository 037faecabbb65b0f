package app.dornetra.shared.api

/** A non-success response from the API. */
open class ApiException(val status: Int, private val code: String?, message: String) :
  Exception(message)
