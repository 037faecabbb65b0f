/*
 * Builds a team-tinted dark Palette from brand colours. The background layers come from darkening
 * the primary colour, text comes from near-white nudged toward the secondary, and the accent is
 * the most saturated lifted brand colour that stays legible. WCAG luminance and contrast helpers
 * drive each choice, and a final 4.5:1 check falls back to the neutral dark palette if any checked
 * pair fails.
 */
package app.dornetra.shared.brand

import app.dornetra.shared.model.TeamColours
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Derives a dark Palette from a team's brand colours. The tinted result must
 * pass WCAG contrast checks, otherwise the neutral dark palette is returned.
 */
object TeamTint {

    /** The dark palette tinted from [colours]. Null → pure neutral dark. */
    fun dark(colours: TeamColours?): Palette {
        val n = Palette.NeutralDark
        if (colours == null) return n

        val p = colours.primary
        val s = colours.secondary
        // Each layer keeps less of the primary: t=0.86 leaves 14% of each channel, so primary
        // 0x0000FF gives a blue channel of 255 - 0.86*255 = 35.7, truncated to 35.
        val bg = mix(p, 0x000000, 0.86)
        val surface = mix(p, 0x000000, 0.76)
        val surfaceRaised = mix(p, 0x000000, 0.66)
        val line = mix(p, 0x000000, 0.56)

        val ink = mix(0xFFFFFF, s ?: p, 0.04)
        var inkMuted = mix(ink, p, 0.30)
        // Muted text first leans 30% toward the primary; below 4.5:1 on the raised surface, it
        // instead blends 20% toward that surface.
        if (contrast(inkMuted, surfaceRaised) < 4.5) inkMuted = mix(ink, surfaceRaised, 0.20)

        // Accent candidates, requiring control-level contrast on bg AND
        // surface; Live-red hues rejected; the most saturated survivor wins.
        val best = listOfNotNull(colours.secondary, p)
            .map { liftForDark(it, bg) }
            .filter {
                contrast(it, bg) >= 3.0 &&
                    contrast(it, surface) >= 3.0 &&
                    !nearLiveRed(it)
            }
            .filter { saturation(it) > 0.15 } // a near-grey lift is not "tint"
            .maxByOrNull { saturation(it) }
        // If no candidate passes the filters, the neutral white accent is kept.
        val accent = best ?: n.accent
        // Dark text wins ties, but it is then near-black carrying 10% of the primary, not pure
        // 0x0A0A0A.
        val onAccent = if (contrast(0x0A0A0A, accent) >= contrast(0xFFFFFF, accent))
            mix(0x000000, p, 0.10) else 0xFFFFFF

        val tinted = n.copy(
            bg = bg,
            surface = surface,
            surfaceRaised = surfaceRaised,
            line = line,
            ink = ink,
            inkMuted = inkMuted,
            accent = accent,
            onAccent = onAccent,
            focusRing = ink,
        )

        // Only these three pairs are rechecked here; accent contrast against bg and surface was
        // already enforced while choosing candidates.
        val ok = contrast(tinted.ink, tinted.surfaceRaised) >= 4.5 &&
            contrast(tinted.inkMuted, tinted.surfaceRaised) >= 4.5 &&
            contrast(tinted.onAccent, tinted.accent) >= 4.5
        return if (ok) tinted else n
    }

    /**
     * toInt truncates toward zero, so blended channels round down.
     */
    private fun mixChannel(t: Double, a: Int, b: Int): Int =
        (a + (b - a) * t).toInt().coerceIn(0, 255)

    /** Linear-interpolate two `0xRRGGBB` colours. t=0 → [a], t=1 → [b]. */
    fun mix(a: Int, b: Int, t: Double): Int =
        (mixChannel(t, a shr 16 and 0xFF, b shr 16 and 0xFF) shl 16) or
        (mixChannel(t, a shr 8 and 0xFF, b shr 8 and 0xFF) shl 8) or
        mixChannel(t, a and 0xFF, b and 0xFF)

    private fun luminanceCh(v: Int): Double {
        val c = v / 255.0
        return if (c <= 0.03928) c / 12.92 else ((c + 0.055) / 1.055).pow(2.4)
    }

    /** WCAG relative luminance of a `0xRRGGBB` colour. */
    fun luminance(rgb: Int): Double {
        val r = luminanceCh(rgb shr 16 and 0xFF)
        val g = luminanceCh(rgb shr 8 and 0xFF)
        val b = luminanceCh(rgb and 0xFF)
        return 0.2126 * r + 0.7152 * g + 0.0722 * b
    }

    /** WCAG contrast ratio between two `0xRRGGBB` colours. */
    fun contrast(a: Int, b: Int): Double {
        val la = luminance(a)
        val lb = luminance(b)
        // Symmetric in its arguments, ranging from 1 for equal luminance up to 21 for black
        // against white.
        return (max(la, lb) + 0.05) / (min(la, lb) + 0.05)
    }

    private fun liftForDark(c: Int, bg: Int): Int {
        // Lift toward white until the colour reaches 3:1 against the dark
        // background, in at most six steps.
        var out = c
        var i = 0
        // Each step closes 18% of the remaining gap to white, so six steps still leave about
        // 0.82^6 ≈ 30% of it. A colour can therefore exit below 3:1, and the candidate filter then
        // drops it.
        while (contrast(out, bg) < 3.0 && i < 6) {
            out = mix(out, 0xFFFFFF, 0.18)
            i++
        }
        return out
    }

    /** Hue in degrees (0..360) of an `0xRRGGBB` colour. */
    private fun hue(rgb: Int): Double {
        val r = (rgb shr 16 and 0xFF) / 255.0
        val g = (rgb shr 8 and 0xFF) / 255.0
        val b = (rgb and 0xFF) / 255.0
        val mx = max(r, max(g, b))
        val mn = min(r, min(g, b))
        val d = mx - mn
        if (d == 0.0) return 0.0
        val h = when (mx) {
            // mod(6.0) keeps red-sector hues non-negative when blue exceeds green.
            r -> ((g - b) / d).mod(6.0)
            g -> (b - r) / d + 2
            else -> (r - g) / d + 4
        }
        return h * 60
    }

    /** HSV saturation in 0..1 — distinguishes tint from lifted grey. */
    private fun saturation(rgb: Int): Double {
        val r = (rgb shr 16 and 0xFF) / 255.0
        val g = (rgb shr 8 and 0xFF) / 255.0
        val b = (rgb and 0xFF) / 255.0
        val mx = max(r, max(g, b))
        val mn = min(r, min(g, b))
        return if (mx == 0.0) 0.0 else (mx - mn) / mx
    }

    private fun nearLiveRed(rgb: Int): Boolean {
        val h = hue(rgb)
        // Distance is measured around the colour wheel, so hue 5 gives min(347, 13) = 13, inside
        // the 22° band.
        val dist = minOf(abs(h - 352), 360 - abs(h - 352))
        return dist < 22.0 && saturation(rgb) > 0.5
    }
}
