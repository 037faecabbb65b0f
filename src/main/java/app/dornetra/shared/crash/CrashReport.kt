/*
 * Defines a serializable crash or incident report and a factory that builds a size-capped crash
 * report from raw exception data. The factory fills only the exception fields and leaves the
 * incident fields, logs and note at null, so its reports count as crashes.
 */
package app.dornetra.shared.crash

import kotlinx.serialization.Serializable

/**
 * Anonymised crash/incident report.
 *
 * Besides the exception fields it carries optional incident fields ([kind], [message], [screen],
 * [device]), an optional list of log lines ([logs]) and an optional user [note]; all of them
 * default to null.
 */
@Serializable
data class CrashReport(
    val exceptionType: String,
    /** Cause-chain exception types. */
    val causeTypes: List<String> = emptyList(),
    /** Stack frames of the crash. */
    val frames: List<String> = emptyList(),
    val thread: String? = null,
    val fatal: Boolean = true,
    val osVersion: String? = null,
    val occurredAt: Long,
    /** Incident kind. Null = crash. */
    val kind: String? = null,
    /** Short human summary of the incident. */
    val message: String? = null,
    /** Screen the incident occurred on. */
    val screen: String? = null,
    /** Opaque device id. */
    val device: String? = null,
    /** Recent log lines, if any. */
    val logs: List<String>? = null,
    /** User note about the incident. */
    val note: String? = null,
) {
    /**
     * Frames are filtered before the 40-frame cap, so 50 frames with 12 URL-like ones leave 38,
     * all kept and each cut to 300 characters. Type names are cut to 200 characters, causes to the
     * first 5, thread to 60 and osVersion to 40, while null stays null.
     */
    companion object {
        /** Builds a bounded report, dropping frames that look like URLs or e-mail addresses. */
        fun of(
            exceptionType: String,
            causeTypes: List<String>,
            frames: List<String>,
            thread: String?,
            fatal: Boolean,
            osVersion: String?,
            occurredAt: Long,
        ): CrashReport = CrashReport(
            exceptionType = exceptionType.take(200),
            causeTypes = causeTypes.take(5).map { it.take(200) },
            frames = frames.filterNot { it.contains("://") || it.contains('@') }.take(40).map { it.take(300) },
            thread = thread?.take(60),
            fatal = fatal,
            osVersion = osVersion?.take(40),
            occurredAt = occurredAt,
        )
    }
}
