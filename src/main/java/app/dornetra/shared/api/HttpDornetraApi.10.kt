/*
 * Adapts the generated AuthApi client to the DornetraApi interface for email-code and passkey
 * sign-in. Most methods build a request model, call auth, and pass the response through
 * authOrThrow before reading a token or converting the options body to a string. Passkey JSON from
 * the caller is parsed into a JsonObject with one shared Json instance that ignores unknown keys.
 */
package app.dornetra.shared.api

import app.dornetra.shared.api.generated.apis.AuthApi
import app.dornetra.shared.api.generated.infrastructure.HttpResponse
import app.dornetra.shared.api.generated.models.PasskeyAssertion
import app.dornetra.shared.api.generated.models.PasskeyRegistration
import app.dornetra.shared.api.generated.models.SignInCodeRequest
import app.dornetra.shared.api.generated.models.SignInCodeVerify
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class HttpDornetraApi(
    private val auth: AuthApi,
) : DornetraApi {

    private companion object {
        // Parses passkey assertion and attestation JSON.
        private val json = Json { ignoreUnknownKeys = true }
    }

    override suspend fun sendSignInCode(email: String) {
        authOrThrow(auth.sendSignInCode(SignInCodeRequest(email.trim(), SignInCodeRequest.Type.SIGN_MINUS_IN)))
    }

    override suspend fun signInWithCode(email: String, code: String): String {
        val response = authOrThrow(
            auth.signInWithCode(SignInCodeVerify(email.trim(), code.filter { it.isDigit() })),
        )
        return response.token
    }

    override suspend fun passkeySignInOptions(): String =
        authOrThrow(auth.passkeySignInOptions()).toString()

    override suspend fun passkeySignIn(assertionJson: String): String {
        val assertion = PasskeyAssertion(json.decodeFromString(JsonObject.serializer(), assertionJson))
        return authOrThrow(auth.passkeySignIn(assertion)).session.token
    }

    override suspend fun passkeyRegisterOptions(name: String): String =
        authOrThrow(auth.passkeyRegisterOptions(name = name)).toString()

    override suspend fun passkeyRegister(attestationJson: String, name: String) {
        val registration = PasskeyRegistration(json.decodeFromString(JsonObject.serializer(), attestationJson), name)
        // Success is checked on the raw response, so only an unsuccessful one reaches authOrThrow.
        val response = auth.passkeyVerifyRegistration(registration)
        if (response.success) {
            return
        }
        authOrThrow(response)
    }

}
