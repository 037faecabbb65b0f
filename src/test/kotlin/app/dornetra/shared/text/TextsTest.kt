/*
 * Tests text normalization and message lookup. TextNormalizer folds accents, punctuation and case
 * and expands some shorthand. Messages uses an installed translator where it gives an answer and
 * English otherwise. The translator is global state, so the message test resets it in finally.
 */
package app.dornetra.shared.text

import app.dornetra.shared.i18n.Message
import app.dornetra.shared.i18n.Messages
import kotlin.test.*

class TextsTest {
    @Test
    fun normalizerFoldsSplitsAndExpands() {
        // Accents are folded to plain letters, the hyphen and "!" become separators, and the
        // result is lower-cased.
        assertEquals("atletico ridgeport", TextNormalizer.normalize("Atlético-Ridgeport!"))
        // "@" between words becomes "at".
        assertEquals("yankees at red sox", TextNormalizer.normalize("Yankees @ Red Sox"))
        // The apostrophe is dropped without splitting the word, and "Utd." expands to "united".
        assertEquals(listOf("microsofts", "united"), TextNormalizer.tokens("Microsoft's Utd."))
    }

    @Test
    fun messagesUseTheTranslatorOrFallBackToEnglish() {
        try {
            assertEquals(
                "There isn't room on this device: it needs about 2 GB and has %2\$s free.",
                Messages.text(Message.NO_ROOM, "2 GB"),
            )
            // This translator answers only FOLLOW_FAILED and throws for every other message.
            Messages.setTranslate { m, args -> if (m == Message.FOLLOW_FAILED) "Échec : ${args[0]}" else error("no") }
            assertEquals("Échec : Hawks", Messages.text(Message.FOLLOW_FAILED, "Hawks"))
            // The translator threw for this message, yet the English text still comes back, so a
            // failing translator falls back rather than breaking the lookup.
            assertEquals("Could not unfollow", Messages.text(Message.UNFOLLOW_FAILED_SHORT))
        } finally {
            // Resetting to a translator that returns null keeps this global from leaking into
            // other tests.
            Messages.setTranslate { _, _ -> null }
        }
    }
}
