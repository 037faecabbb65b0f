/*
 * Cleans a raw provider name into a display title and splits out a release year written in the
 * name, such as "EN - The Matrix (1999)" or "Heat - 1995".
 */
package app.dornetra.shared.vod

import app.dornetra.shared.match.ChannelNameTidy

/**
 * A parsed on-demand title: the cleaned [name] and the release [year] when one is known. [name] is
 * never blank unless the raw name was.
 */
data class VodTitle(
    val name: String,
    val year: Int?,
) {
    companion object {
        // A 19xx/20xx year in brackets anywhere, e.g. "(1999)" or "[2004]".
        private val BRACKETED_YEAR = Regex("""[(\[]\s*((?:19|20)\d{2})\s*[)\]]""")

        // A year after a spaced separator at the very end, e.g. "Heat - 1995". A bare trailing
        // number is left alone, so "Blade Runner 2049" keeps its name.
        private val TRAILING_YEAR = Regex("""\s[-–|]\s*((?:19|20)\d{2})\s*$""")

        // Separators left dangling at either end once the year is gone.
        private val EDGE_JUNK = Regex("""^[\s|:\-–]+|[\s|:\-–]+$""")

        fun parse(raw: String): VodTitle {
            // A leading language/country tag ("EN - ", "DE: ") is not part of the title. Providers
            // write it in capitals, so a mixed-case lead such as "It: Chapter Two" stays.
            val untagged = ChannelNameTidy.dropCountry(raw)
            val tag = raw.substring(0, raw.length - untagged.length)
            var s = if (tag.none { it.isLowerCase() }) untagged else raw
            // The last bracketed year wins, since a year in the title itself comes first.
            val match = BRACKETED_YEAR.findAll(s).lastOrNull() ?: TRAILING_YEAR.find(s)
            val year = match?.groupValues?.get(1)?.toInt()
            if (match != null) s = s.removeRange(match.range)
            s = s.replace(Regex("""\s{2,}"""), " ").replace(EDGE_JUNK, "").trim()
            return VodTitle(name = s.ifBlank { raw.trim() }, year = year)
        }
    }
}
