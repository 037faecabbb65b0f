/*
 * Exercises the Diagnostics object and its helpers, which write into whichever CrashQueue is
 * assigned to Diagnostics.queue, so each test installs a new memory-backed queue first. Covered
 * are redaction, de-duplication of repeated errors while every crash is queued, stall, hang and
 * native reports, and collection of JVM hs_err crash logs from a directory.
 */
package app.dornetra.shared.diagnostics

import app.dornetra.shared.crash.CrashQueue
import app.dornetra.shared.storage.MemoryBlobStore
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.*
import kotlinx.coroutines.test.runTest

class DiagnosticsTest {
    private fun freshQueue() = CrashQueue(MemoryBlobStore()).also { Diagnostics.queue = it }

    @Test
    fun `reports are redacted, errors de-duplicated, crashes always queued`() {
        val queue = freshQueue()
        Diagnostics.log("net", "GET http://host/get.php?u=1 failed")
        assertTrue(Diagnostics.lines().last().endsWith("net: GET <url> failed"))
        val boom = IllegalStateException("login bob@example.com at 10.1.2.3:8080")
        // The same error twice yields one error report; the two crashes below yield two.
        repeat(2) { Diagnostics.error(boom, "misc-test-load") }
        Diagnostics.crash(boom, "main")
        Diagnostics.crash(boom, "main")
        // The stall's frames become the lowercased name with .loading, then the step.
        Diagnostics.stall("Feed", "parse", 20)
        val byKind = queue.pending().groupBy { it.kind }
        assertEquals(1, byKind["error"]?.size)
        assertEquals(2, byKind["crash"]?.size)
        // The tag prefixes the message, and the email and the IP with its port are scrubbed.
        assertEquals("misc-test-load: login <email> at <ip>", byKind["error"]!![0].message)
        assertEquals(listOf("feed.loading", "step: parse"), byKind["stall"]!!.single().frames)
        assertTrue(byKind["error"]!![0].logs!!.any { "misc-test-load" in it })

        Diagnostics.native("Native crash (SIGSEGV)", listOf("C libx.so"), "main", "x", occurredAt = 42)
        assertEquals(42, queue.pending().last { it.kind == "native" }.occurredAt)
        assertEquals("token=<secret> in /home/~/x", Diagnostics.problemReport(" token=abc in /home/alice/x ").note)
        assertNull(Diagnostics.problemReport("   ").note)
    }

    @Test
    fun `redactor scrubs secrets, hosts, credentials and home dirs but keeps source locations`() {
        // null is skipped; the assertion shows a secret matched regardless of case while the
        // registered ab stays in the text.
        Redactor.addSecrets("hunter2", "ab", null)
        assertEquals(
            "<secret> /live/<secret>/<secret>/9.ts <host> Foo.kt:42 C:\\Users\\~\\x user=<secret> ab",
            Redactor.scrub("HUNTER2 /live/bob/pw/9.ts portal.example:8080 Foo.kt:42 C:\\Users\\alice\\x user=bob ab"),
        )
    }

    @Test
    fun `the hang watchdog reports one freeze once`() = runTest {
        val queue = freshQueue()
        var frozen = true
        val held = mutableListOf<() -> Unit>()
        var n = 0
        // While frozen, posted callbacks are held instead of run, so the watchdog gets no answer;
        // each stack capture returns a new numbered frame.
        val dog = HangWatchdog({ cb -> if (frozen) held += cb else cb() }, { listOf("misc.Frame${n++}") })
        val job = dog.start(backgroundScope)
        // 40 s of one freeze still gives a single hang report.
        testScheduler.advanceTimeBy(40_000)
        assertEquals(1, queue.pending().count { it.kind == "hang" })
        // Running the held callbacks ends the freeze; the next freeze then produces the second
        // report with Frame1.
        frozen = false; held.forEach { it() }
        testScheduler.advanceTimeBy(10_000)
        frozen = true
        testScheduler.advanceTimeBy(20_000)
        assertEquals(listOf("misc.Frame0", "misc.Frame1"), queue.pending().filter { it.kind == "hang" }.map { it.frames.single() })
        job.cancel()
    }

    @Test
    fun `native crash logs of this app are reported and deleted, others left`() {
        val queue = freshQueue()
        val dir = createTempDirectory("hs").toFile()
        val now = System.currentTimeMillis()
        // Writes a log file and back-dates its modification time by age milliseconds.
        fun log(name: String, text: String, age: Long = 0) = File(dir, name).apply { writeText(text); setLastModified(now - age) }
        val ours = log("hs_err_pid1.log", """
            # SIGSEGV (0xb) at pc=0x00007f, pid=1
            # Problematic frame:
            # C  [libglass.so+0x1234]  draw+0x00000000000c6570
            Current thread (0x00007f):  JavaThread "main" [_thread_in_native]
            Native frames: (J=compiled Java code)
            C  [libglass.so+0x1234]
            ...
            Java frames:
            J 433 c2 app.dornetra.Ui.paint()V (495 bytes) @ 0x7f3a [0x7f00+0x3a]
        """.trimIndent())
        val foreign = log("hs_err_pid2.log", "# SIGSEGV (0xb) at pc=0x1\nsomebody.else")
        // Mentions the app but is 15 days old, so it is left in place.
        val old = log("hs_err_pid3.log", "app.dornetra", age = 15L * 86_400_000)
        assertEquals(1, JvmCrashFiles.collect(listOf(dir), File(dir, "seen")))
        assertFalse(ours.exists())
        assertTrue(foreign.exists() && old.exists())
        val r = queue.pending().single { it.kind == "native" }
        assertEquals("Native crash (SIGSEGV)", r.exceptionType)
        assertEquals("main", r.thread)
        // The frame's offset after draw is cut to 0x….
        assertEquals("Problematic frame: C [libglass.so+0x1234] draw+0x…", r.message)
        // The J frame keeps the method but loses its compile details and addresses.
        assertEquals(listOf("C [libglass.so+0x1234]", "J app.dornetra.Ui.paint()V"), r.frames)
        dir.deleteRecursively()
    }
}
