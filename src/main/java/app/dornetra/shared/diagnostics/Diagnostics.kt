/*
 * Collects diagnostics for the app: a bounded, redacted log ring and reports of several kinds that
 * are handed to a CrashQueue. Each report method builds a CrashReport and passes it through
 * withContext, which redacts its message, trims screen and device, and attaches recent log lines.
 * Crashes and native crashes go straight to the queue. Errors, hangs and stalls go through
 * enqueue, which drops repeated signatures and caps each session at MAX_PER_SESSION reports. The
 * host sets queue, osVersion, device, screen, sink and onQueued; while queue is null, reports are
 * dropped.
 */
package app.dornetra.shared.diagnostics

import app.dornetra.shared.crash.CrashQueue
import app.dornetra.shared.crash.CrashReport
import app.dornetra.shared.crash.crashReportOf
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.time.Clock
import kotlin.time.Instant

/**
 * Diagnostics: a ring buffer of log lines plus crash, error, hang and stall reports.
 *
 * Free text goes through [Redactor] before it is kept or queued.
 */
object Diagnostics {
    @Volatile
    var queue: CrashQueue? = null
    @Volatile
    var osVersion: String? = null
    @Volatile
    var device: String? = null
    @Volatile
    var screen: String? = null

    /** Optional live sink that receives every log line. */
    @Volatile
    var sink: ((String) -> Unit)? = null

    /** Called after a report has been queued. */
    @Volatile
    var onQueued: (() -> Unit)? = null

    // Clock for timestamps, in epoch millis.
    private var now: () -> Long = { Clock.System.now().toEpochMilliseconds() }

    /**
     * Holds an immutable list that is swapped atomically, so readers always get a consistent
     * snapshot without locking.
     */
    private val lines = AtomicReference<List<String>>(emptyList())
    /**
     * Holds every signature enqueue has seen this session, so a repeated signature is never queued
     * twice.
     */
    private val seen = AtomicReference<Set<String>>(emptySet())
    /**
     * Counts each new signature, including those past the cap, so a ninth distinct signature finds
     * 8 and is dropped.
     */
    private val reported = AtomicInteger(0)

    /** Append a redacted line, keeping the last [MAX_LINES] lines. */
    fun log(tag: String, message: String) {
        // The line is capped at 240 characters after redaction, so the time, tag and message
        // together never exceed that length.
        val line = "${now().clockTime()} $tag: ${Redactor.scrub(message)}".take(240)
        // updateAndGet may rerun this lambda under contention, so it stays free of side effects
        // and the sink is called outside it.
        lines.updateAndGet { (it + line).takeLast(MAX_LINES) }
        // A sink that throws cannot break logging or the report that called it.
        runCatching { sink?.invoke(line) }
    }

    /** The current log lines. */
    fun lines(): List<String> = lines.get()

    /** An uncaught exception — the app is dying. */
    fun crash(error: Throwable, thread: String?) {
        // Crashes skip enqueue, so they are never de-duplicated or capped, and onQueued is not
        // called.
        val report = crashReportOf(error, thread, true, osVersion, now())
        queue?.add(report.withContext("crash", error.message))
    }

    /** A caught-but-unexpected error — the flow survives. */
    fun error(error: Throwable, where: String) {
        log(where, "${error::class.simpleName ?: "Error"}: ${error.message.orEmpty()}")
        val report = crashReportOf(error, null, false, osVersion, now())
        // The signature combines the exception type, top frame and call site, so the same error
        // raised at two sites is queued once for each site.
        enqueue("${report.exceptionType}|${report.frames.firstOrNull()}|$where",
            report.withContext("error", "$where: ${error.message.orEmpty()}"))
    }

    /** The main thread was blocked for [millis]. */
    fun hang(frames: List<String>, thread: String?, millis: Long) {
        // Integer division truncates, so 6,500 ms logs as "6 s".
        log("app", "Screen frozen for ${millis / 1000} s")
        val report = CrashReport.of(
            "app.dornetra.Hang",
            emptyList(),
            frames,
            thread,
            false,
            osVersion,
            now(),
        )
        // Hangs are keyed on their top three frames, so repeats with the same stack top are queued
        // once per session.
        enqueue("hang|${frames.take(3)}",
            report.withContext("hang", "No response for ${millis / 1000} s"))
    }

    /** A load still running after [seconds]. */
    fun stall(what: String, step: String?, seconds: Long) {
        log(what.lowercase(), "Still loading after $seconds s (${step ?: "no step"})")
        // For what "Feed" and no step this gives ["feed.loading"]. A step "parse" adds "step:
        // parse".
        val frames = listOfNotNull("${what.lowercase()}.loading", step?.let { "step: $it" })
        val report = CrashReport.of("app.dornetra.Stall", emptyList(), frames, null, false, osVersion, now())
        enqueue("stall|$what|$step", report.withContext("stall", "$what still loading after $seconds s"))
    }

    /** A native crash, queued without de-duplication or the per-session cap. */
    fun native(type: String, frames: List<String>, thread: String?, message: String?, occurredAt: Long) {
        // Uses the caller's occurredAt instead of now() and attaches no log lines, since they
        // belong to the current session.
        val report = CrashReport.of(type, emptyList(), frames, thread, true, osVersion, occurredAt)
        queue?.add(report.withContext("native", message, emptyList()))
        onQueued?.invoke()
    }

    /** The user's "Report a problem" — a forced submission. */
    fun problemReport(note: String): CrashReport {
        log("app", "Report a problem")
        val report = CrashReport.of(
            "app.dornetra.ProblemReport",
            emptyList(),
            emptyList(),
            null,
            false,
            osVersion,
            now(),
        ).withContext("report", null)
        // A blank note trims to empty and becomes null. Otherwise it is redacted and then capped
        // at 2000 characters.
        return report.copy(note = Redactor.scrub(note.trim()).take(2000).ifEmpty { null })
    }

    /** De-duplicate by signature and cap the per-session flood. */
    private fun enqueue(key: String, report: CrashReport) {
        // getAndUpdate returns the set from before the add, so only the first caller with a given
        // key sees it missing, even under concurrency.
        if (!seen.getAndUpdate { it + key }.contains(key)) {
            if (reported.getAndIncrement() < MAX_PER_SESSION) {
                queue?.add(report)
                onQueued?.invoke()
            }
        }
    }

    /** Redact the message and attach the log lines and context. */
    private fun CrashReport.withContext(kind: String, message: String?, logs: List<String> = lines()): CrashReport = copy(
        kind = kind,
        message = message?.let(Redactor::scrub)?.trim()?.take(MAX_MESSAGE)?.ifEmpty { null },
        screen = Diagnostics.screen?.take(60),
        device = Diagnostics.device?.take(80),
        logs = logs.takeLast(MAX_LINES).map { it.take(240) },
    )

    /**
     * MAX_LINES bounds both the live ring and the logs copied into each report.
     */
    private const val MAX_LINES = 150
    private const val MAX_PER_SESSION = 8
    private const val MAX_MESSAGE = 500
}

/** Epoch millis → `HH:MM:SS` (UTC). */
private fun Long.clockTime(): String = Instant.fromEpochMilliseconds(this).toString()
    .substringAfter('T').take(8)
