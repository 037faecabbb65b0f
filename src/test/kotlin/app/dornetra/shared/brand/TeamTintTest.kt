/*
 * Checks TeamTint: no colours gives the neutral dark palette, a tinted palette keeps its ink and
 * accent pairs at a contrast ratio of at least 4.5, and black on white measures 21.
 */
package app.dornetra.shared.brand

import app.dornetra.shared.model.TeamColours
import kotlin.test.*

class TeamTintTest {
    @Test
    fun tintKeepsTextLegibleOrFallsBackToNeutral() {
        assertEquals(Palette.NeutralDark, TeamTint.dark(null))
        val tinted = TeamTint.dark(TeamColours(primary = 0x0E4D92, secondary = 0xE2B33C))
        assertNotEquals(Palette.NeutralDark, tinted)
        assertTrue(TeamTint.contrast(tinted.ink, tinted.surfaceRaised) >= 4.5)
        assertTrue(TeamTint.contrast(tinted.onAccent, tinted.accent) >= 4.5)
        assertEquals(21.0, TeamTint.contrast(0x000000, 0xFFFFFF), 0.01)
    }
}
