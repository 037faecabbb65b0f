/*
 * Scans the given directories for JVM fatal-error logs, turns each into a compact crash record and
 * passes up to three per call to Diagnostics.native. collect filters candidates by age and by a
 * seen-file of absolute paths, sorts them newest first, parses them and tries to delete each
 * parsed log. parse picks an error name, the problematic frame, the thread name and frame lines,
 * using section to cut frame blocks and clean to normalise each line. The seen-file only records
 * logs whose delete failed, so they are skipped on later runs.
 */
package app.dornetra.shared.diagnostics

import java.io.File

/**
 * Reads the native "hs_err_pid*.log" the JVM writes when a *native* crash kills the
 * process. There is no Java exception for such a crash, so an uncaught-exception
 * handler never sees it.
 *
 * We pull the signal + frames out of the log and report it, then delete the log.
 */
internal object JvmCrashFiles {

    /**
     * Where to look for hs_err files: the process working dir (user.dir), then
     * java.io.tmpdir.
     */
    fun defaultDirs(): List<File> = listOfNotNull(
        System.getProperty("user.dir"),
        System.getProperty("java.io.tmpdir"),
    ).map(::File)

    /**
     * Report any not-yet-seen crash logs younger than 14 days in [dirs] (at most 3 per
     * run), then delete them so they don't reappear every run. Returns how many were
     * reported.
     */
    fun collect(
        dirs: List<File>,
        seenFile: File,
        now: Long = System.currentTimeMillis(),
    ): Int {
        // A missing or unreadable seen-file yields an empty set, so nothing is skipped.
        val seen = runCatching { seenFile.readLines().toSet() }.getOrDefault(emptySet())
        var reported = 0
        val undeleted = mutableListOf<String>()
        // Taking absolute paths before distinct stops one directory listed under two names being
        // scanned twice; a null listFiles result (not a directory, I/O error) becomes empty.
        dirs.map(File::getAbsoluteFile).distinct()
            .flatMap { d -> d.listFiles { f -> f.isFile && f.name.startsWith("hs_err_pid") && f.name.endsWith(".log") }?.toList().orEmpty() }
            // 1_209_600_000 ms = 14 days
            .filter { f -> now - f.lastModified() < 1_209_600_000L && f.absolutePath !in seen }
            .sortedByDescending { it.lastModified() }
            .forEach { f ->
                val text = runCatching { f.readText() }.getOrNull() ?: return@forEach
                // Unreadable logs and logs parse rejects return before the delete below, so they
                // stay on disk and are considered again next call.
                val crash = parse(text) ?: return@forEach
                // Because of the newest-first sort, with five eligible logs the three newest are
                // reported and all five are then deleted.
                if (reported < 3) {
                    // The crash time is the log's modification time, not the time of this scan.
                    Diagnostics.native(crash.type, crash.frames, crash.thread, crash.message, occurredAt = f.lastModified())
                    reported += 1
                }
                // Delete even the ones over the per-run cap, so a backlog can't pile up.
                if (!f.delete()) undeleted += f.absolutePath
            }
        // The seen-file is rewritten only when at least one delete failed.
        if (undeleted.isNotEmpty()) {
            // A failed delete means the same dump comes back next launch — remember it so
            // we don't re-report it every run. Best-effort.
            runCatching {
                seenFile.parentFile?.mkdirs()
                // Old entries come first and new failures are appended, so takeLast(50) drops the
                // oldest paths, e.g. 48 old plus 5 new keeps the last 50.
                seenFile.writeText((seen + undeleted).toList().takeLast(50).joinToString("\n"))
            }
        }
        // Over-cap logs are deleted but not counted.
        return reported
    }

    /**
     * type reads like "Native crash (SIGSEGV)"; message is "Problematic frame: …" or null.
     */
    data class Crash(val type: String, val frames: List<String>, val thread: String?, val message: String?)

    /**
     * Parse an hs_err log into a [Crash], or null if the log doesn't mention our app
     * at all.
     */
    fun parse(text: String): Crash? {
        /**
         * A plain substring test anywhere in the log, frames or otherwise.
         */
        if (!text.contains("app.dornetra")) return null

        val lines = text.lines()
        // Prefer the actual signal ("SIGSEGV (0xb) at pc=0x…"). Fall back to the first
        // internal-error line ("Internal Error", "Out of Memory Error", …), then a generic name.
        val signal = lines.firstNotNullOfOrNull { SIGNAL.find(it)?.groupValues?.get(1) }
        val internal = lines.firstNotNullOfOrNull { OTHER.find(it)?.groupValues?.get(1) }
        val error = signal ?: internal ?: "fatal error"
        // The line right under "# Problematic frame:" names the crashing module
        // (e.g. "C  libglass.so+0x…").
        val pfIdx = lines.indexOfFirst { it.startsWith("# Problematic frame:") }
        /**
         * If the header is the last line, getOrNull gives null and no message is set.
         */
        val problem = if (pfIdx >= 0) lines.getOrNull(pfIdx + 1)?.removePrefix("#")?.trim()?.clean() else null
        // The thread name from the "Current thread (…)" line.
        val thread = lines.firstNotNullOfOrNull { THREAD.find(it)?.groupValues?.get(1) }
        // Native frames first (that's where the fault is), then the Java frames for
        // the caller context.
        val frames = section(lines, "Native frames:") + section(lines, "Java frames:")

        /**
         * distinct runs before take(40), so repeated frames do not use up the 40-frame limit.
         */
        return Crash("Native crash ($error)", frames.distinct().take(40), thread, problem?.let { "Problematic frame: $it" })
    }

    /**
     * The region between a `<header>` line and the next blank line (or "Java frames:"),
     * minus the JVM's elided `...` rows, cleaned for grouping.
     */
    private fun section(lines: List<String>, header: String): List<String> {
        val start = lines.indexOfFirst { it.startsWith(header) }
        if (start < 0) return emptyList()
        // takeWhile runs before the "..." filter, so elided rows are dropped without ending the
        // section; stopping at "Java frames:" keeps Java frames out of the native block.
        return lines.drop(start + 1)
            .takeWhile { it.isNotBlank() && !it.startsWith("Java frames:") }
            .filter { !it.startsWith("...") }
            .map { it.clean() }
            .filter { it.isNotEmpty() }
    }

    // header line: "# SIGSEGV (0xb) at pc=0x… (<thread>), pid=…"  ->  "SIGSEGV"
    private val SIGNAL = Regex("""^#\s+([A-Z][A-Z_]{3,})\s*\(0x""")
    // internal-error header: "# Internal Error (debugInfo.cpp:820)" / "# Out of Memory Error (...)" / "# There is insufficient memory ..."
    private val OTHER = Regex("""^#\s+(Internal Error|Out of Memory Error|There is insufficient memory)""")
    // "Current thread (0x…):  JavaThread "main" [stack: …]" -> capture the quoted name.
    private val THREAD = Regex("""Current thread \([^)]*\):\s+\w+ "([^"]{1,60})"""")
    // compiled-frame compile id: "J 433 c2 …" -> "J …"
    private val COMPILE_ID = Regex("""^([Jj])\s+\d+\s+(?:c1|c2|C1|C2|jvmci)?\s*""")
    /**
     * Removes e.g. " @ 0x7f3a [0x7f00+0x3a]".
     */
    private val AT_ADDRESS = Regex("""\s*@\s*0x[0-9a-fA-F]+\s*(\[[^\]]*\])?""")
    private val BYTES = Regex("""\s*\(\d+ bytes\)""")
    // any long hex literal (symbol addresses like __sprintf+0x00000000000c6570)
    private val LONG_HEX = Regex("""0x[0-9a-fA-F]{9,}""")
    private val SPACES = Regex("""\s+""")

    /**
     * Order matters: "J 433 c2 foo.Bar.baz()V (495 bytes) @ 0x7f3a [0x7f00+0x3a]" becomes "J
     * foo.Bar.baz()V" before redaction and the 300-character cut.
     */
    private fun String.clean(): String = this.trim()
        .replace(COMPILE_ID, "$1 ")          // drop the numeric compile id
        .replace(AT_ADDRESS, "")             // drop "@ 0x… [code]"
        .replace(BYTES, "")                  // drop "(495 bytes)"
        .replace(LONG_HEX, "0x…")            // elide long hex so frames group
        .replace(SPACES, " ").trim()        // collapse whitespace
        // Redact before the report leaves the machine.
        .let { Redactor.scrub(it) }
        .take(300)
}
