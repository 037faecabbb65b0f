package app.dornetra.shared.update

/**
 * A strict release version `major.minor.patch`, compared part by part as numbers, so 1.2.10 is
 * newer than 1.2.9.
 */
public data class Version(
    public val major: Int,
    public val minor: Int,
    public val patch: Int,
) : Comparable<Version> {

    override fun compareTo(other: Version): Int =
        compareValuesBy(this, other, Version::major, Version::minor, Version::patch)

    public companion object {
        private val pattern = Regex("""^(\d+)\.(\d+)\.(\d+)$""")

        /** The version in [text], or null unless it is exactly three dot-separated numbers. */
        public fun parse(text: String): Version? {
            val (major, minor, patch) = pattern.matchEntire(text)?.destructured ?: return null
            return Version(
                major.toIntOrNull() ?: return null,
                minor.toIntOrNull() ?: return null,
                patch.toIntOrNull() ?: return null,
            )
        }
    }
}
