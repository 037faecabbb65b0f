/*
 * Tests entitlement tokens and update feeds signed with an Ed25519 key generated here, whose raw
 * bytes seed the verifiers, plus crash-report sending and push-token registration through
 * AccountStand clients. Tokens are assembled by hand as header, claims and signature segments, so
 * each test can alter one field and check that verification refuses it.
 */
package app.dornetra.shared.api

import app.dornetra.shared.crash.CrashQueue
import app.dornetra.shared.crash.CrashReport
import app.dornetra.shared.crash.crashReportOf
import app.dornetra.shared.entitlement.EntitlementStore
import app.dornetra.shared.entitlement.EntitlementVerifier
import app.dornetra.shared.storage.MemoryBlobStore
import app.dornetra.shared.update.UpdateFeedVerifier
import app.dornetra.shared.update.isNewer
import kotlinx.coroutines.runBlocking
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64
import kotlin.test.*
import kotlin.time.Clock
import kotlin.time.Duration.Companion.days
import kotlin.time.Instant

/** Entitlement, update feed, crash reports and push tokens; signing keys are made here, in test code. */
class SignedAndReportedTest {
    private val pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    /**
     * The encoded form is an X.509 SubjectPublicKeyInfo wrapper; for Ed25519 the raw public key is
     * its last 32 bytes, which is what the verifiers are keyed with.
     */
    private val publicKey = pair.public.encoded.takeLast(32).toByteArray()
    private val b64 = Base64.getUrlEncoder().withoutPadding()

    /**
     * Signs the UTF-8 bytes of the text and returns the signature as unpadded base64url, the same
     * encoding the token segments use.
     */
    private fun sign(text: String, key: PrivateKey = pair.private) =
        Signature.getInstance("Ed25519").run { initSign(key); update(text.encodeToByteArray()); b64.encodeToString(sign()) }

    /**
     * The signature covers the header and body segments joined by a dot, so a changed alg, kid or
     * exp still carries a valid test-key signature and only the verifier's own checks can refuse
     * it.
     */
    private fun token(alg: String = "EdDSA", kid: String = "test", exp: Instant = Instant.fromEpochSeconds(2_000_000_000)): String {
        val head = b64.encodeToString("""{"alg":"$alg","kid":"$kid"}""".encodeToByteArray())
        val body = b64.encodeToString("""{"sub":"acc-1","device":"d1","plan":"pro","iat":1,"exp":${exp.epochSeconds}}""".encodeToByteArray())
        return "$head.$body.${sign("$head.$body")}"
    }

    @Test
    fun theStandInGrantsNoEntitlementSoThePlanStaysFree() = runBlocking<Unit> {
        AccountStand().use { s ->
            assertEquals(403, assertFailsWith<ApiException> { s.signedIn().entitlementToken() }.status)
            assertNull(EntitlementStore(MemoryBlobStore()).claims()?.planFor("acc-1", Clock.System.now()))
            assertNull(EntitlementStore(MemoryBlobStore()).save(token())) // the pinned key refuses a test key's token
        }
    }

    @Test
    fun entitlementTokensAreCheckedBySignatureKeyAlgorithmExpiryAndAccount() {
        val verifier = EntitlementVerifier(mapOf("test" to publicKey))
        val blob = MemoryBlobStore()
        val expires = Instant.fromEpochSeconds(2_000_000_000)
        val claims = EntitlementStore(blob, verifier).save(token(exp = expires))!!
        // A second store over the same blob must read the claims saved above; the plan is still
        // Pro six days past exp and, by the next assertion, Free at seven.
        assertEquals(Plan.Pro, EntitlementStore(blob, verifier).claims()?.planFor("acc-1", expires + 6.days))
        assertEquals(Plan.Free, claims.planFor("acc-1", expires + 7.days))
        assertEquals(Plan.Free, claims.planFor("acc-2", expires))
        val other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().private
        // Keeps a valid header and body but signs them with an unrelated key, so only the
        // signature differs.
        val forged = token().substringBeforeLast('.') + "." + sign(token().substringBeforeLast('.'), other)
        assertNull(verifier.verify(forged))
        assertNull(verifier.verify(token(kid = "old")))
        assertNull(verifier.verify(token(alg = "none")))
        assertNull(EntitlementStore(blob, verifier).save("not.a.token"))
        assertNotNull(EntitlementStore(blob, verifier).claims()) // a refused token stores nothing
    }

    @Test
    fun updateFeedsVerifyOnlyWhenSignedAndWellFormed() {
        // Embeds the manifest as a JSON string, escaped by JsonPrimitive, next to a signature over
        // its exact text.
        fun feed(manifest: String, signature: String = sign(manifest)) =
            """{"manifest":${kotlinx.serialization.json.JsonPrimitive(manifest)},"signature":"$signature"}"""
        val good = """{"version":"2.1.0","size":10,"sha256":"${"a".repeat(64)}","url":"https://dl.example/app.zip"}"""
        val verifier = UpdateFeedVerifier(listOf(publicKey))
        assertEquals("2.1.0", verifier.verify(feed(good))?.version)
        assertNull(UpdateFeedVerifier.production.verify(feed(good)))
        // The signature still matches the original manifest, so any edit made after signing fails.
        assertNull(verifier.verify(feed(good.replace("2.1.0", "9.9.9"), sign(good))))
        assertNull(verifier.verify(feed(good.replace("https://", "http://"))))
        // Components compare as numbers: 10 beats 9 although a text comparison would rank it
        // lower.
        assertTrue(isNewer("1.2.10", "1.2.9"))
        assertFalse(isNewer("1.2", "1.0.0"))
        assertTrue(isNewer("1.0.0", "dev"))
    }

    @Test
    fun crashReportsAreSentFromTheQueueAndPushTokensRegistered() = runBlocking<Unit> {
        val received = mutableListOf<CrashReport>()
        // Delegates every call to FakeDornetraApi except sendCrashReport, which records the report
        // locally.
        val api = object : DornetraApi by FakeDornetraApi() {
            override suspend fun sendCrashReport(report: CrashReport) { received += report }
        }
        AccountStand(api).use { s ->
            val client = s.signedIn()
            val queue = CrashQueue(MemoryBlobStore())
            queue.add(crashReportOf(IllegalStateException("x", RuntimeException()), "main", true, "Linux", 1000))
            queue.pending().forEach { client.sendCrashReport(it) }
            // Removal comes after sending, so a report stays queued until the client call has
            // returned.
            queue.remove(queue.pending())
            assertEquals(listOf(IllegalStateException::class.java.name), received.map { it.exceptionType })
            assertEquals(listOf(RuntimeException::class.java.name), received.single().causeTypes)
            assertTrue(queue.pending().isEmpty())
            assertFalse(client.registerPushToken("fcm-1")) // alerts are a Pro feature
        }
        AccountStand(FakeDornetraApi(Plan.Pro)).use { s -> assertTrue(s.signedIn().registerPushToken("fcm-1")) }
    }
}
