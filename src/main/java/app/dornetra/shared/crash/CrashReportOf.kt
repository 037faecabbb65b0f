package app.dornetra.shared.crash

/**
 * Builds a [CrashReport] from a throwable caught at runtime: only class names
 * and frames, never a message.
 */
fun crashReportOf(
    error: Throwable,
    thread: String?,
    fatal: Boolean,
    osVersion: String?,
    occurredAt: Long,
): CrashReport = CrashReport.of(
    error.javaClass.name,
    generateSequence(error.cause) { it.cause }
        .take(5)
        .map { it.javaClass.name }
        .toList(),
    error.stackTrace.map { it.toString() },
    thread,
    fatal,
    osVersion,
    occurredAt,
)
