package app.dornetra.shared.api

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.WebSockets
import stubs.accountserver.AccountServerStub
import kotlin.time.Clock

/** The account-server stand-in plus clients built the way the app builds them. */
internal class AccountStand(
    api: DornetraApi = FakeDornetraApi(),
    clock: Clock = Clock.System,
) : AutoCloseable {
    val stub = AccountServerStub(clock, api).start()
    val http = HttpClient(CIO) { install(WebSockets) }
    var token: String? = null
    var unauthorized = 0
    val outdated = mutableListOf<String?>()

    fun client(device: String = "desk-1", version: String = "2.0.0") = HttpDornetraApi(
        stub.baseUrl, http, ClientIdentity(ClientPlatform.Windows, version, device, "My PC"),
        { token }, { unauthorized++ }, onOutdated = { outdated += it },
    )

    /** Signs in by e-mail code and returns a client carrying the session token. */
    suspend fun signedIn(device: String = "desk-1"): HttpDornetraApi = client(device).also {
        if (token == null) {
            it.sendSignInCode("fan@example.com")
            token = it.signInWithCode("fan@example.com", stub.codeSentTo("fan@example.com")!!)
        }
    }

    override fun close() {
        http.close()
        stub.close()
    }
}
