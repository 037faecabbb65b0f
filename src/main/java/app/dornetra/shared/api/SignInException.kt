/*
 * An ApiException fixed at status 400, carrying an optional code.
 */
package app.dornetra.shared.api

class SignInException(code: String?, message: String) : ApiException(400, code, message)
