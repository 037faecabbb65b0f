/*
 * Holds the serializable playback settings with their defaults, plus helpers that keep the audio
 * delay within plus or minus two seconds and turn it into a short label.
 */
package app.dornetra.shared.settings

import kotlinx.serialization.Serializable

/** In-stream playback behaviour. */
@Serializable
data class PlayerPrefs(
    val fit: VideoFit = VideoFit.Fit,
    val miniPlayer: Boolean = true,
    /** Enter picture-in-picture when a playing stream is leaving the screen. */
    val autoPictureInPicture: Boolean = true,
    /** Step the display rate to match the stream. */
    val matchFrameRate: Boolean = true,
    /** Audio delayed by this many milliseconds (negative: ahead of the picture). */
    val audioDelayMs: Int = 0,
    val decoding: VideoDecoding = VideoDecoding.Auto,
    val buffer: StreamBuffer = StreamBuffer.Normal,
) {
    companion object {
        fun clampAudioDelay(ms: Int) = ms.coerceIn(-2000, 2000)

        fun describeAudioDelay(ms: Int): String = when {
            ms == 0 -> "In sync"
            else -> {
                // Whole tenths of a second, truncated: -1250 ms gives 12, printed as "1.2 s" and
                // then "Sound 1.2 s earlier".
                val tenths = kotlin.math.abs(ms) / 100
                val text = "${tenths / 10}.${tenths % 10} s"
                "Sound $text ${if (ms > 0) "later" else "earlier"}"
            }
        }
    }
}
