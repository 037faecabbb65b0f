/*
 * Drives the three sign-in routes against AccountStand: the device-code flow collected as a list
 * of SignInState values, email codes and sign-in links, and passkeys. TestPasskeys answers passkey
 * options by echoing the server's challenge inside clientDataJSON, so the server's checks on
 * ceremony type and on which client asked for the options decide each outcome.
 */
package app.dornetra.shared.auth

import app.dornetra.shared.api.AccountStand
import app.dornetra.shared.api.SignInException
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.Base64
import kotlin.test.*
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant

/** Plays the platform authenticator: answers the server's challenge in clientDataJSON. */
private object TestPasskeys : Passkeys {
    override suspend fun create(optionsJson: String) = credential(optionsJson, "webauthn.create")
    override suspend fun get(optionsJson: String) = credential(optionsJson, "webauthn.get")
    private fun credential(options: String, type: String): String {
        val challenge = Json.parseToJsonElement(options).jsonObject["challenge"]!!.jsonPrimitive.content
        // clientDataJSON is the unpadded base64url of a JSON object holding only type and
        // challenge.
        val client = Base64.getUrlEncoder().withoutPadding()
            .encodeToString("""{"type":"$type","challenge":"$challenge"}""".toByteArray())
        return """{"id":"cred-1","type":"public-key","response":{"clientDataJSON":"$client"}}"""
    }
}

class SignInTest {
    @Test
    fun deviceCodeIsApprovedAfterPolling() = runTest {
        AccountStand().use { s ->
            val states = DeviceSignIn(s.client(), Clock.System).run().toList()
            assertEquals(SignInState.Starting, states[0])
            // The user code must be two dash-separated groups of four uppercase hex digits.
            assertTrue(Regex("[0-9A-F]{4}-[0-9A-F]{4}").matches((states[1] as SignInState.ShowingCode).code.userCode))
            s.token = assertIs<SignInState.Approved>(states[2]).sessionToken
            assertEquals("demo@example.com", s.client().me().email)
        }
    }

    @Test
    fun deviceCodeExpiresOrFails() = runTest {
        AccountStand().use { s ->
            val late = object : Clock { override fun now() = Clock.System.now() + 1.days }
            assertEquals(SignInState.Expired, DeviceSignIn(s.client(), late).run().toList().last())
        }
        // use has closed the stand by the time this client runs, and the flow is expected to end
        // in Failed.
        val unreachable = AccountStand().use { it.client() }
        assertIs<SignInState.Failed>(DeviceSignIn(unreachable, Clock.System).run().toList().last())
    }

    @Test
    fun emailCodeAndLink() = runBlocking<Unit> {
        AccountStand().use { s ->
            val api = s.client()
            // The leading space is part of the input; the stub is then queried by the trimmed
            // address.
            api.sendSignInCode(" fan@example.com")
            val code = s.stub.codeSentTo("fan@example.com")!!
            assertFailsWith<SignInException> { api.signInWithCode("fan@example.com", "000000") }
            // The code must still be accepted when split into groups of three by a space.
            s.token = api.signInWithCode("fan@example.com", code.chunked(3).joinToString(" "))
            assertEquals("demo@example.com", api.me().email)
        }
        assertEquals(SignInLink("a@b.co", "123456"),
            SignInLink.parse("https://account.streamhost.example/signin/code/#email=a%40b.co&code=123%20456"))
        // The same path on another host is refused.
        assertNull(SignInLink.parse("https://evil.example/signin/code#email=a%40b.co&code=123456"))
        // A five-digit code is refused.
        assertNull(SignInLink.parse("https://account.streamhost.example/signin/code#email=a%40b.co&code=12345"))
    }

    @Test
    fun passkeySignInAndRegistration() = runBlocking<Unit> {
        AccountStand().use { s ->
            val api = s.client()
            s.token = api.passkeySignIn(TestPasskeys.get(api.passkeySignInOptions()))
            api.passkeyRegister(TestPasskeys.create(api.passkeyRegisterOptions("Laptop")), "Laptop")
            // The ceremony cookie lives in the client that asked for the options.
            val options = api.passkeySignInOptions()
            assertFailsWith<SignInException> { s.client().passkeySignIn(TestPasskeys.get(options)) }
            // Answering sign-in options with a webauthn.create response must be refused.
            assertFailsWith<SignInException> { api.passkeySignIn(TestPasskeys.create(api.passkeySignInOptions())) }
        }
    }
}
