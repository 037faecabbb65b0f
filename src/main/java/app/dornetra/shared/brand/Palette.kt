/*
 * Holds one resolved set of 0xRRGGBB theme colours, with no alpha byte, plus a dark flag.
 * TeamTint.dark starts from NeutralDark and uses copy to replace only the background, surface,
 * line, text, accent and focus colours. As a result, live, onLive and isDark always keep their
 * neutral values in every palette it returns.
 */
package app.dornetra.shared.brand

/** A complete set of theme colours, resolved for one light/dark mode. */
data class Palette(
    val bg: Int,
    val surface: Int,
    val surfaceRaised: Int,
    val line: Int,
    val ink: Int,
    val inkMuted: Int,
    val accent: Int,
    val onAccent: Int,
    /** LIVE is semantic and fixed — never team-tinted. */
    val live: Int,
    val onLive: Int,
    val focusRing: Int,
    /** Whether this is the dark palette. */
    val isDark: Boolean,
) {
    /**
     * TeamTint.dark returns NeutralDark unchanged when the team colours are null or the tinted
     * result fails a contrast check, so in those cases this is the palette users see.
     */
    companion object {
        /** Dark neutral — the pre-tint baseline and the fallback for every tint. */
        val NeutralDark = Palette(
            bg = 0x0A0A0A,
            surface = 0x161616,
            surfaceRaised = 0x232323,
            line = 0x2E2E2E,
            ink = 0xFFFFFF,
            inkMuted = 0xA3A3A3,
            accent = 0xFFFFFF,
            onAccent = 0x0A0A0A,
            live = 0xE5223F,
            onLive = 0xFFFFFF,
            focusRing = 0xFFFFFF,
            isDark = true,
        )

        /** Light neutral. */
        @Suppress("unused")
        private val NeutralLight = Palette(
            bg = 0xFFFFFF,
            surface = 0xF5F5F4,
            surfaceRaised = 0xEAEAE8,
            line = 0xD6D6D3,
            ink = 0x0A0A0A,
            inkMuted = 0x5A5A57,
            accent = 0x0A0A0A,
            onAccent = 0xFFFFFF,
            live = 0xD11A36,
            onLive = 0xFFFFFF,
            focusRing = 0x0A0A0A,
            isDark = false,
        )
    }
}
