/*
 * Lists the decoding choices with the label and explanation shown for each; saved settings hold
 * the constant name, so renaming a constant changes what is stored.
 */
package app.dornetra.shared.settings

import kotlinx.serialization.Serializable

/**
 * How pictures are decoded: on the video chip, or in software.
 *
 * Some boxes, and some streams, render green or black pictures on the
 * video chip. Putting the work on the processor then trades a warmer box
 * for a picture that works. Automatic uses the video chip and falls back
 * to the processor when needed.
 */
@Serializable
enum class VideoDecoding(val label: String, val detail: String) {
    /**
     * Declared first, so entries offers the fallback mode before the two fixed ones.
     */
    Auto("Automatic", "The video chip, falling back to the processor when needed"),
    Hardware("Video chip", "Smooth and cool. Try Automatic if pictures turn green or black"),
    Software("Processor", "Fixes green or black pictures on some boxes, but works harder"),
}
