/*
 * Wraps the server's authentication endpoints (passkeys, email one-time codes, device sign-in and
 * sign-out) as suspend calls on top of ApiClient. Each method fills a RequestConfig with verb,
 * path, headers, query and an authentication flag. Bodyless calls go through request with
 * EmptyContent, and calls carrying a model go through jsonRequest. The raw response is then
 * wrapped in an HttpResponse whose TypedBodyProvider decodes the body into the declared type. The
 * class keeps no state of its own, and the paired endpoints (options then verify, send code then
 * sign in, start device flow then poll) must be called in that order by the caller, since nothing
 * here links one call to the next.
 */
package app.dornetra.shared.api.generated.apis

import app.dornetra.shared.api.generated.infrastructure.ApiClient
import app.dornetra.shared.api.generated.infrastructure.HttpResponse
import app.dornetra.shared.api.generated.infrastructure.RequestConfig
import app.dornetra.shared.api.generated.infrastructure.RequestMethod
import app.dornetra.shared.api.generated.infrastructure.TypedBodyProvider
import app.dornetra.shared.api.generated.models.CodeSignIn
import app.dornetra.shared.api.generated.models.DeviceCodeRequest
import app.dornetra.shared.api.generated.models.DeviceCodeResponse
import app.dornetra.shared.api.generated.models.DeviceTokenRequest
import app.dornetra.shared.api.generated.models.DeviceTokenResponse
import app.dornetra.shared.api.generated.models.Passkey
import app.dornetra.shared.api.generated.models.PasskeyAssertion
import app.dornetra.shared.api.generated.models.PasskeyRegistration
import app.dornetra.shared.api.generated.models.PasskeySignIn
import app.dornetra.shared.api.generated.models.SignInCodeRequest
import app.dornetra.shared.api.generated.models.SignInCodeVerify
import app.dornetra.shared.api.generated.models.Success

import io.ktor.client.HttpClient
import io.ktor.util.reflect.typeInfo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Both constructor arguments pass straight to ApiClient, which owns the base URL and client. Every
 * method is open and suspending, so subclasses can override any single endpoint without touching
 * the others.
 */
@Suppress("ArrayInDataClass", "EnumEntryName", "RemoveRedundantQualifierName", "UnusedImport", "RedundantVisibilityModifier")
public open class AuthApi(baseUrl: String, httpClient: HttpClient) : ApiClient(baseUrl, httpClient) {

    /**
     * Restricts the attachment query parameter to the two values the register-options endpoint
     * accepts; the value property, not the enum name, is what reaches the URL.
     */
    @Serializable
    public enum class AuthenticatorAttachmentPasskeyRegisterOptions(public val value: kotlin.String) {
        /**
         * The SerialName equals the constructor value, so JSON serialization and the query string
         * spell the entry the same way.
         */
        @SerialName("platform")
        PLATFORM("platform"),

        /**
         * The serialized form keeps the hyphen, which a Kotlin identifier cannot hold; callers
         * must rely on value or SerialName, never on name.
         */
        @SerialName("cross-platform")
        CROSS_MINUS_PLATFORM("cross-platform");
    }

    /**
     * Generate passkey registration options
     * 
     * Creates a new passkey credential for the authenticated user
     * @param authenticatorAttachment Preference for how the passkey should be stored: &#x60;platform&#x60; for device-bound keys (like Touch ID or Windows Hello), &#x60;cross-platform&#x60; for portable keys (like hardware security keys) (optional)
     * @param name The name of the passkey to register (optional)
     * @return JsonObject
     */
    public open suspend fun passkeyRegisterOptions(authenticatorAttachment: AuthenticatorAttachmentPasskeyRegisterOptions? = null, name: kotlin.String? = null) : HttpResponse<JsonObject> {
        // These scheme names go to request together with requiresAuthentication = true, because
        // registration attaches a passkey to an already signed-in user; the credentials themselves
        // ride on the HttpClient.
        val localVariableAuthNames = listOf("cookie", "bearer")

        // A GET carries no payload, so EmptyContent is sent and the plain request path is used
        // rather than jsonRequest.
        val localVariableBody = io.ktor.client.utils.EmptyContent

        // Each key maps to a list so a parameter could repeat; here every present key gets exactly
        // one value.
        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()
                // Null arguments are left out of the map entirely rather than sent empty; for
                // example PLATFORM with name "Phone" yields authenticatorAttachment=[platform] and
                // name=[Phone], while two nulls yield an empty map.
                authenticatorAttachment?.run {
            localVariableQuery["authenticatorAttachment"] = listOf(authenticatorAttachment.value.toString())
        }
        // The string template only runs when name is non-null, so the literal text "null" is never
        // sent.
        name?.run {
            localVariableQuery["name"] = listOf("$name")
        }

        // No endpoint in this class adds its own headers, so the map stays empty and any auth
        // headers come from the HttpClient.
        val localVariableHeaders = mutableMapOf<kotlin.String, String>()

        val localVariableConfig = RequestConfig<kotlin.Any?>(
            RequestMethod.GET,
            "/auth/passkey/generate-register-options",
            headers = localVariableHeaders,
            query = localVariableQuery,
            requiresAuthentication = true,
        )

        // Only the raw response comes back here; nothing is parsed until the caller asks the
        // HttpResponse for its body.
        val response = request(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        )

        // The options are decoded as an untyped JsonObject, so the caller must read the WebAuthn
        // fields itself and pass the authenticator's result to passkeyVerifyRegistration.
        return HttpResponse(
            response,
            TypedBodyProvider<JsonObject>(typeInfo<JsonObject>()),
        )
    }

    /**
     * Sign in with passkey
     * 
     * Sign in using a registered passkey and return user data and session information. This endpoint doesn't require an existing session.
     * @param passkeyAssertion The credential data from the authenticator
     * @return PasskeySignIn
     */
    public open suspend fun passkeySignIn(passkeyAssertion: PasskeyAssertion) : HttpResponse<PasskeySignIn> {
        // No scheme names and requiresAuthentication = false, because this call is what creates
        // the session in the first place.
        val localVariableAuthNames = listOf<String>()

        val localVariableBody = passkeyAssertion

        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()

        val localVariableHeaders = mutableMapOf<kotlin.String, String>()

        val localVariableConfig = RequestConfig<kotlin.Any?>(
            RequestMethod.POST,
            "/auth/passkey/verify-authentication",
            headers = localVariableHeaders,
            query = localVariableQuery,
            requiresAuthentication = false,
        )

        // jsonRequest serializes the assertion model as the request body, unlike the GET calls
        // that go through request.
        val response = jsonRequest(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        )

        return HttpResponse(
            response,
            TypedBodyProvider<PasskeySignIn>(typeInfo<PasskeySignIn>()),
        )
    }

    /**
     * Generate passkey sign in options
     * 
     * Enable users to sign in to your application using passkeys they've previously registered. This endpoint generates the necessary options for the WebAuthn authentication ceremony.
     * @return JsonObject
     */
    public open suspend fun passkeySignInOptions() : HttpResponse<JsonObject> {
        // Sign-in options are fetched without a session; the returned JsonObject feeds the
        // authenticator, whose output becomes the PasskeyAssertion for passkeySignIn.
        val localVariableAuthNames = listOf<String>()

        val localVariableBody = io.ktor.client.utils.EmptyContent

        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()

        val localVariableHeaders = mutableMapOf<kotlin.String, String>()

        val localVariableConfig = RequestConfig<kotlin.Any?>(
            RequestMethod.GET,
            "/auth/passkey/generate-authenticate-options",
            headers = localVariableHeaders,
            query = localVariableQuery,
            requiresAuthentication = false,
        )

        val response = request(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        )

        // Like the registration options, the result stays an untyped JsonObject for the caller to
        // interpret.
        return HttpResponse(
            response,
            TypedBodyProvider<JsonObject>(typeInfo<JsonObject>()),
        )
    }

    /**
     * Verify passkey registration
     * 
     * Verify the credential created by the authenticator and complete the passkey registration process
     * @param passkeyRegistration 
     * @return Passkey
     */
    public open suspend fun passkeyVerifyRegistration(passkeyRegistration: PasskeyRegistration) : HttpResponse<Passkey> {
        // Verification needs the same session as passkeyRegisterOptions, so both send cookie and
        // bearer with requiresAuthentication = true.
        val localVariableAuthNames = listOf("cookie", "bearer")

        val localVariableBody = passkeyRegistration

        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()

        val localVariableHeaders = mutableMapOf<kotlin.String, String>()

        val localVariableConfig = RequestConfig<kotlin.Any?>(
            RequestMethod.POST,
            "/auth/passkey/verify-registration",
            headers = localVariableHeaders,
            query = localVariableQuery,
            requiresAuthentication = true,
        )

        val response = jsonRequest(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        )

        // On success the body decodes to the stored Passkey model.
        return HttpResponse(
            response,
            TypedBodyProvider<Passkey>(typeInfo<Passkey>()),
        )
    }

    /**
     * Poll for Device Sign-in status
     * 
     * Poll this endpoint to check if the user has approved the sign-in request. Returns an access token when authorized.
     * @param deviceTokenRequest Device Code Token
     * @return DeviceTokenResponse
     */
    public open suspend fun pollDeviceSignIn(deviceTokenRequest: DeviceTokenRequest) : HttpResponse<DeviceTokenResponse> {
        // Polling happens before any token exists, so it is unauthenticated; each call is one
        // request, and any repetition or delay between polls is the caller's job.
        val localVariableAuthNames = listOf<String>()

        val localVariableBody = deviceTokenRequest

        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()

        val localVariableHeaders = mutableMapOf<kotlin.String, String>()

        val localVariableConfig = RequestConfig<kotlin.Any?>(
            RequestMethod.POST,
            "/auth/device/token",
            headers = localVariableHeaders,
            query = localVariableQuery,
            requiresAuthentication = false,
        )

        val response = jsonRequest(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        )

        // The DeviceTokenResponse is where the access token appears once the user has approved the
        // request.
        return HttpResponse(
            response,
            TypedBodyProvider<DeviceTokenResponse>(typeInfo<DeviceTokenResponse>()),
        )
    }

    /**
     * Send email OTP verification
     * 
     * Send a verification OTP to the user&#39;s email address for authentication.
     * @param signInCodeRequest 
     * @return Success
     */
    public open suspend fun sendSignInCode(signInCodeRequest: SignInCodeRequest) : HttpResponse<Success> {
        // Sending a code needs no session; the server only reports Success, and the code itself
        // arrives by email for use in signInWithCode.
        val localVariableAuthNames = listOf<String>()

        val localVariableBody = signInCodeRequest

        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()

        val localVariableHeaders = mutableMapOf<kotlin.String, String>()

        val localVariableConfig = RequestConfig<kotlin.Any?>(
            RequestMethod.POST,
            "/auth/email-otp/send-verification-otp",
            headers = localVariableHeaders,
            query = localVariableQuery,
            requiresAuthentication = false,
        )

        val response = jsonRequest(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        )

        return HttpResponse(
            response,
            TypedBodyProvider<Success>(typeInfo<Success>()),
        )
    }

    /**
     * Sign in with email OTP
     * 
     * Sign in a user using an OTP sent to their email address 
     * @param signInCodeVerify 
     * @return CodeSignIn
     */
    public open suspend fun signInWithCode(signInCodeVerify: SignInCodeVerify) : HttpResponse<CodeSignIn> {
        // Unauthenticated like sendSignInCode, since a correct code is what establishes the
        // session.
        val localVariableAuthNames = listOf<String>()

        val localVariableBody = signInCodeVerify

        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()

        val localVariableHeaders = mutableMapOf<kotlin.String, String>()

        val localVariableConfig = RequestConfig<kotlin.Any?>(
            RequestMethod.POST,
            "/auth/sign-in/email-otp",
            headers = localVariableHeaders,
            query = localVariableQuery,
            requiresAuthentication = false,
        )

        val response = jsonRequest(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        )

        // The CodeSignIn body holds the sign-in result that callers keep for later authenticated
        // calls.
        return HttpResponse(
            response,
            TypedBodyProvider<CodeSignIn>(typeInfo<CodeSignIn>()),
        )
    }

    /**
     * Sign out
     * 
     * Sign out the current user
     * @return Success
     */
    public open suspend fun signOut() : HttpResponse<Success> {
        // Sign-out acts on the current session, so it needs the same schemes as the other
        // authenticated calls.
        val localVariableAuthNames = listOf("cookie", "bearer")

        // A POST with EmptyContent goes through request, because there is no model to serialize.
        val localVariableBody = io.ktor.client.utils.EmptyContent

        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()

        val localVariableHeaders = mutableMapOf<kotlin.String, String>()

        val localVariableConfig = RequestConfig<kotlin.Any?>(
            RequestMethod.POST,
            "/auth/sign-out",
            headers = localVariableHeaders,
            query = localVariableQuery,
            requiresAuthentication = true,
        )

        val response = request(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        )

        return HttpResponse(
            response,
            TypedBodyProvider<Success>(typeInfo<Success>()),
        )
    }

    /**
     * Initiate Device Sign-in
     * 
     * Start the device sign-in flow for a client that cannot perform browser redirects
     * @param deviceCodeRequest 
     * @return DeviceCodeResponse
     */
    public open suspend fun startDeviceSignIn(deviceCodeRequest: DeviceCodeRequest) : HttpResponse<DeviceCodeResponse> {
        // The device flow starts without credentials; the returned DeviceCodeResponse supplies
        // what the caller shows the user and later sends in DeviceTokenRequest to
        // pollDeviceSignIn.
        val localVariableAuthNames = listOf<String>()

        val localVariableBody = deviceCodeRequest

        val localVariableQuery = mutableMapOf<kotlin.String, List<kotlin.String>>()

        val localVariableHeaders = mutableMapOf<kotlin.String, String>()

        val localVariableConfig = RequestConfig<kotlin.Any?>(
            RequestMethod.POST,
            "/auth/device/code",
            headers = localVariableHeaders,
            query = localVariableQuery,
            requiresAuthentication = false,
        )

        // The request model goes out as JSON; a failing status is not checked here and stays
        // visible on the wrapped response.
        val response = jsonRequest(
            localVariableConfig,
            localVariableBody,
            localVariableAuthNames
        )

        return HttpResponse(
            response,
            TypedBodyProvider<DeviceCodeResponse>(typeInfo<DeviceCodeResponse>()),
        )
    }

}
