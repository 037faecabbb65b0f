/*
 * Turns a raw channel display name into a shorter label by removing a recognised leading country
 * prefix, user-chosen drop words and quality or encoding markers, each step enabled by a
 * ChannelNaming setting. Country removal runs first because its pattern is anchored to the start
 * of the string. Quality removal comes after the drop words, and then tidy collapses the gaps left
 * behind and trims stray edge separators.
 */
package app.dornetra.shared.match

/**
 * Declutters a channel display name: a leading country code ("EN:", "DE:") and quality
 * tags ("FHD", "HEVC", "50FPS") are stripped per [ChannelNaming], along with any
 * user-added drop words. It never returns a blank string — if stripping would empty
 * the name it falls back to the original.
 */
object ChannelNameTidy {

    /**
     * Compared against uppercased tags, so lookups ignore case; three- to five-letter entries fall
     * within the 2-5 letter tag length that LEADING_TAG captures.
     */
    private val COUNTRY_CODES = setOf(
        "AF", "AL", "AR", "AT", "AU", "BA", "BE", "BG", "BR", "CA", "CH", "CL", "CN",
        "CO", "CY", "CZ", "DE", "DK", "EE", "EG", "EN", "ES", "EU", "EX", "FI", "FR",
        "GR", "HR", "HU", "ID", "IE", "IL", "IN", "IR", "IS", "IT", "JP", "KR", "KU",
        "LAT", "LT", "LV", "MA", "MK", "MT", "MX", "MY", "NL", "NO", "NZ", "PE", "PH",
        "PK", "PL", "PT", "RO", "RS", "RU", "SA", "SE", "SG", "SI", "SK", "TH", "TN",
        "TR", "TW", "UA", "UK", "US", "USA", "VE", "VN", "ZA", "ARB", "ARA", "AFR",
        "LATAM", "UKIE", "GB", "IRE", "SCO", "FRA", "GER", "ITA", "ESP", "POR", "POL",
        "NED", "SWE", "NOR", "DEN", "SUI", "AUS", "CAN", "MEX", "BRA", "ARG", "TUR",
        "GRE", "ROM", "RUS", "UKR", "IND", "PAK", "ALB", "HRV", "SRB", "BIH", "MKD",
        "BUL", "CZE", "SVK", "HUN", "SLO", "QA", "AE", "UAE", "KSA", "BH", "KW", "OM",
    )

    // A short (2-5 letter) leading tag, optionally bracketed or boxed, maybe a pair joined
    // by "/" or "&" ("ARA / UKIE"), followed by a delimiter (a closing bracket, "|", a box
    // bar, ":", a spaced dash/pipe/colon, or "-"). Group 1 holds the tag itself; whether it
    // is really a country prefix is decided against [COUNTRY_CODES].
    private val LEADING_TAG = Regex(
        """^\s*(?:[\[(|┃▎║]\s*)?([A-Za-z]{2,5}(?:\s*[/&]\s*[A-Za-z]{2,5})?)\s*(?:[\])|┃▎║:]|\s[-–|:]|-)\s*""",
    )

    /**
     * Applies the user's [naming] to a channel [name]. The country tag is dropped only when
     * [ChannelNaming.dropCountryTags] is on and quality tags only when
     * [ChannelNaming.dropQualityTags] is on; user-added drop words always go. Never returns
     * a blank string — if stripping would empty the name, the trimmed original is returned.
     */
    fun tidy(name: String, naming: ChannelNaming): String {
        var s = name
        // Runs before the other steps so the prefix is still at index 0, where LEADING_TAG is
        // anchored.
        if (naming.dropCountryTags) s = dropCountry(s)
        for (word in naming.dropWords) {
            val w = word.trim()
            // Matches as a plain case-insensitive substring anywhere in the name, not only whole
            // words. A space is put in so the neighbouring text stays separated.
            if (w.isNotEmpty()) s = s.replace(w, " ", ignoreCase = true)
        }
        if (naming.dropQualityTags) s = dropQuality(s)
        // Collapses double spaces left by the replacements, then removes separators such as "|" or
        // "-" stranded at either end.
        s = s.replace(Regex("""\s{2,}"""), " ").replace(EDGE_JUNK, "").trim()
        return s.ifBlank { name.trim() }
    }

    /** Drops a leading country tag, up to three times for stacked prefixes. A tag is only
     * stripped when every code in it is a known country code and something non-blank
     * remains after it. */
    fun dropCountry(name: String): String {
        var s = name
        repeat(3) {
            // Stops at the first pass that finds no prefix, returning whatever has been stripped
            // so far.
            val m = LEADING_TAG.find(s) ?: return s
            // For "ARA / UKIE: beIN", the tag splits into ["ARA", "UKIE"], and both must be known
            // codes.
            val codes = m.groupValues[1].split('/', '&').map { it.trim().uppercase() }
            if (codes.any { it !in COUNTRY_CODES }) return s
            // The match also consumes the delimiter and the whitespace after it, so "DE: Sky
            // Sport" leaves "Sky Sport".
            val rest = s.substring(m.range.last + 1)
            // A name that is only a tag, such as "DE:", is kept unchanged.
            if (rest.isBlank()) return s
            s = rest
        }
        return s
    }

    /** Drops quality/encoding markup: bracketed groups made only of quality terms (`[4K]`,
     * `(FHD)`), bare quality words anywhere but the first word (a *leading* "HD" stays), and
     * runs of unicode super/subscript letters used as quality marks ("ᴴᴰ"). */
    fun dropQuality(name: String): String {
        // Replaced with a space, not removed, so the mark cannot join the words on either side
        // into one.
        var s = name.replace(QUALITY_MARKS, " ")
        // Matches only unnested groups, because the contents exclude closing brackets. A mixed
        // group such as "(FHD Live)" is kept whole.
        s = BRACKETED.replace(s) { m ->
            val inner = m.groupValues[1]
            val terms = inner.split(' ', '/', '|', ',').filter(String::isNotBlank)
            if (terms.isNotEmpty() && terms.all { it.lowercase() in QUALITY_WORDS }) " " else m.value
        }
        // Consecutive spaces produce empty entries here. These are kept and collapsed later by
        // tidy.
        val words = s.split(' ').toMutableList()
        val kept = ArrayList<String>(words.size)
        for ((i, w) in words.withIndex()) {
            // Trimming edge punctuation lets "|FHD|" or "HEVC:" match QUALITY_WORDS.
            val bare = w.trim('|', ':', '-', '•', '*').lowercase()
            // Index 0 is always kept, so "HD Sports" keeps its "HD" while "Sports HD" loses it.
            if (i > 0 && bare.isNotEmpty() && bare in QUALITY_WORDS) continue
            kept += w
        }
        return kept.joinToString(" ")
    }

    // Quality words (lowercased, bare — after trimming edge punctuation).
    private val QUALITY_WORDS = setOf(
        "sd", "hd", "fhd", "uhd", "hq", "lq", "4k", "8k",
        "hevc", "h265", "h264", "x265", "x264",
        "hdr", "hdr10", "1080", "1080p", "1080i", "720", "720p", "2160p",
        "50fps", "60fps", "25fps", "30fps", "fps", "raw", "multi",
        "4k+", "hd+", "fhd+", "uhd+",
    )

    // Runs of two or more super/subscript characters used as quality marks: ᴴᴰ, ᴿᴬᵂ…
    private val QUALITY_MARKS =
        Regex("[\u1d2c-\u1d5b\u1da0\u1d34\u1d30\u1d41\u1d3f\u1d42\u1d37\u2074\u2076\u2070\u02e2\u1d56]{2,}")

    // A "[...]" or "(...)" group; group 1 holds its trimmed contents.
    private val BRACKETED = Regex("""[\[(]\s*([^\])]*)\s*[\])]""")

    // Whitespace, separators and box/bullet characters left dangling at either end.
    private val EDGE_JUNK = Regex("""^[\s|:\-–▎┃║•·*]+|[\s|:\-–▎┃║•·*]+$""")
}
