/*
 * Turns free text into lowercase match tokens in two passes. A character pass rewrites '@' as " at
 * ", drops periods and apostrophes, and sends every other character through fold, which lowercases
 * it and looks it up in FOLDS. A scan pass then splits on runs that are not letters or digits and
 * swaps whole tokens found in ABBREVIATIONS. normalize is tokens joined by single spaces. The only
 * state is the two read-only maps.
 */
package app.dornetra.shared.text

/**
 * Normalize user-facing text for matching: lowercase, fold diacritics
 * to ASCII, collapse punctuation runs to a single space, and expand a
 * few very common abbreviations so searches like "utd" find
 * "manchester united".
 */
public object TextNormalizer {
    /**
     * Lookups match whole tokens only, after folding. "St." loses its period to become "st" and
     * then expands to "saint", while "street" stays unchanged.
     */
    private val ABBREVIATIONS: Map<String, String> =
        mapOf(
            "utd" to "united",
            "st" to "saint",
            "vs" to "v",
            "versus" to "v",
        )

    /** Normalize to space-separated lowercase ASCII-ish tokens. */
    public fun normalize(text: String): String = tokens(text).joinToString(" ")

    /**
     * Tokenize for matching and display highlighting. Letters and digits
     * are the only token content; diacritics fold to ASCII; periods and
     * apostrophes disappear (`microsoft's` → `microsofts`);
     * every other punctuation run becomes a split point. `@` becomes
     * `at` (`Yankees @ Red Sox` finds `Yankees at Red Sox`). Common
     * shorthand expands in place (`st` → `saint`, `utd` → `united`).
     */
    public fun tokens(text: String): List<String> {
        // This can be longer than text, because '@' adds four characters and some folds emit two.
        val flattened =
            buildString(text.length) {
                text.forEach { ch ->
                    when (ch) {
                        '@' -> append(" at ")
                        '.', '\'', '’' -> {}
                        else -> append(fold(ch))
                    }
                }
            }
        val out = mutableListOf<String>()
        var start = -1
        // The range includes flattened.length as a sentinel position that is never a token
        // character, so a token running to the end is still flushed. For "a b", "a" closes at i=1
        // and "b" closes at i=3.
        for (i in 0..flattened.length) {
            val isTokenChar = i < flattened.length && flattened[i].isLetterOrDigit()
            if (isTokenChar) {
                if (start < 0) start = i
                continue
            }
            if (start >= 0) {
                val token = flattened.substring(start, i)
                out += ABBREVIATIONS[token] ?: token
                start = -1
            }
        }
        return out
    }

    private fun fold(ch: Char): String {
        val lower = ch.lowercaseChar()
        // Every FOLDS key is at or above U+00C0, so lower characters skip both lookups.
        if (lower.code < 0x00C0) return lower.toString()
        // FOLDS keys are lowercase, so 'É' first becomes 'é' and then "e". Characters that appear
        // in neither the map nor the when pass through lowercased.
        return FOLDS[lower] ?: when (lower) {
            'ʜ' -> "h"
            'ғ' -> "f"
            'ᴅ', 'ᴰ' -> "d"
            'ᴴ' -> "h"
            else -> lower.toString()
        }
    }

    // Common Latin diacritics and the handful of multi-character
    // foldings (æ→ae); characters missing here fall back to the
    // cases in fold.
    private val FOLDS: Map<Char, String> =
        buildMap {
            fun put(
                chars: String,
                to: String,
            ) {
                // The call with a Char key reaches the map's own put, so each character in chars
                // maps to the same target.
                for (c in chars) put(c, to)
            }
            put("àáâãäåāăą", "a")
            put("çćĉċč", "c")
            put("ďđ", "d")
            put("èéêëēĕėęě", "e")
            put("ĝğġģ", "g")
            put("ĥħ", "h")
            put("ìíîïĩīĭįı", "i")
            put("ĵ", "j")
            put("ķ", "k")
            put("ĺļľŀł", "l")
            put("ñńņňŉ", "n")
            put("òóôõöøōŏő", "o")
            put("ŕŗř", "r")
            put("śŝşšș", "s")
            put("ţťŧț", "t")
            put("ùúûüũūŭůűų", "u")
            put("ŵ", "w")
            put("ýÿŷ", "y")
            put("źżž", "z")
            // Outputs longer than one character can grow a token, so "Ærø" becomes "aero".
            put("æ", "ae")
            put("œ", "oe")
            put("ß", "ss")
            put("þ", "th")
            put("ð", "d")
        }
}
