/*
 * Lists the categories a crash report can be tagged with, each paired with its lowercase wire
 * name.
 */
package app.dornetra.shared.api.generated.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class CrashReportKind(val value: String) {
    @SerialName(value = "crash") CRASH("crash"),
    @SerialName(value = "error") ERROR("error"),
    @SerialName(value = "hang") HANG("hang"),
    @SerialName(value = "native") NATIVE("native"),
    @SerialName(value = "stall") STALL("stall"),
    @SerialName(value = "report") REPORT("report");

    /**
     * Interpolating a constant yields its wire name, for example "hang" rather than HANG.
     */
    override fun toString(): String = value
}
