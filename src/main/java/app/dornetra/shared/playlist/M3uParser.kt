package app.dornetra.shared.playlist

/**
 * #EXTM3U parser fed one line at a time. VOD entries (video file extensions,
 * /movie/ or /series/ paths, or a VOD tvg-type) are skipped and counted.
 */
class M3uParser {
    private val entries = ArrayList<M3uEntry>()
    private val guides = LinkedHashSet<String>()
    private var skipped = 0
    private var sawHeader = false
    private var sawAnything = false
    private var pending: Info? = null
    private var pendingGroup: String? = null

    private class Info(val attrs: Map<String, String>, val title: String)

    fun line(raw: String) {
        val l = raw.trim().removePrefix("\uFEFF")
        if (l.isEmpty()) return
        when {
            l.startsWith("#EXTM3U", ignoreCase = true) -> {
                sawHeader = true
                val attrs = attributes(l.substring(7))
                listOf("url-tvg", "x-tvg-url", "tvg-url")
                    .mapNotNull { attrs[it] }
                    .forEach { v ->
                        v.split(',').map { it.trim() }
                            .filter { it.startsWith("http://", true) || it.startsWith("https://", true) }
                            .forEach(guides::add)
                    }
            }
            l.startsWith("#EXTINF", ignoreCase = true) -> {
                sawAnything = true
                val body = l.substringAfter(':', "")
                val comma = titleComma(body)
                val head = if (comma >= 0) body.substring(0, comma) else body
                pending = Info(attributes(head), if (comma >= 0) body.substring(comma + 1).trim() else "")
                pendingGroup = null
            }
            l.startsWith("#EXTGRP:", ignoreCase = true) -> pendingGroup = l.substring(8).trim().ifEmpty { null }
            l.startsWith("#") -> Unit
            else -> { // the URL line
                val info = pending
                pending = null
                if ("://" !in l) return
                sawAnything = true
                val attrs = info?.attrs ?: emptyMap()
                val name = info?.title?.takeIf { it.isNotEmpty() } ?: attrs["tvg-name"] ?: return
                if (isVod(l, attrs)) { skipped++; return }
                entries += M3uEntry(
                    name = name,
                    url = l,
                    tvgId = attrs["tvg-id"]?.takeIf { it.isNotBlank() },
                    tvgName = attrs["tvg-name"]?.takeIf { it.isNotBlank() },
                    logo = attrs["tvg-logo"]?.takeIf { it.isNotBlank() } ?: attrs["logo"]?.takeIf { it.isNotBlank() },
                    group = (attrs["group-title"] ?: pendingGroup)?.trim()?.takeIf { it.isNotEmpty() },
                    catchUpDays = (attrs["catchup-days"] ?: attrs["tvg-rec"] ?: attrs["timeshift"])
                        ?.trim()?.toIntOrNull()?.coerceIn(0, 60) ?: 0,
                )
            }
        }
    }

    /** True once an #EXTM3U header, an #EXTINF line or a URL line was seen. */
    val looksLikePlaylist: Boolean get() = sawHeader || sawAnything

    fun result(): M3uPlaylist = M3uPlaylist(entries.toList(), guides.toList(), skipped)

    companion object {
        private val VOD_EXTENSIONS = setOf(
            "mp4", "mkv", "avi", "mov", "wmv", "m4v", "flv", "webm", "mpg", "mpeg",
        )

        internal fun isVod(url: String, attrs: Map<String, String>): Boolean {
            val path = url.substringAfter("://").substringAfter('/', "").substringBefore('?').lowercase()
            if (path.startsWith("movie/") || path.startsWith("series/") ||
                "/movie/" in path || "/series/" in path
            ) return true
            val ext = path.substringAfterLast('.', "")
            if (ext in VOD_EXTENSIONS) return true
            val type = attrs["tvg-type"]?.lowercase()
            return type in setOf("movie", "movies", "series", "vod")
        }

        /** Index of the comma ending the attribute section, ignoring commas inside quotes. */
        internal fun titleComma(body: String): Int {
            var quote: Char? = null
            body.forEachIndexed { i, c ->
                when {
                    quote != null -> if (c == quote) quote = null
                    c == '"' || c == '\'' -> quote = c
                    c == ',' -> return i
                }
            }
            return -1
        }

        /** Parses `key="value" key2=value2` pairs; duplicate keys keep the first. */
        internal fun attributes(text: String): Map<String, String> {
            val out = HashMap<String, String>()
            var i = 0
            val n = text.length
            while (i < n) {
                while (i < n && text[i].isWhitespace()) i++
                val keyStart = i
                while (i < n && text[i] != '=' && !text[i].isWhitespace()) i++
                val key = text.substring(keyStart, i).lowercase()
                if (i >= n || text[i] != '=') continue
                i++
                val value: String
                if (i < n && (text[i] == '"' || text[i] == '\'')) {
                    val q = text[i++]
                    val start = i
                    while (i < n && text[i] != q) i++
                    value = text.substring(start, i)
                    if (i < n) i++
                } else {
                    val start = i
                    while (i < n && !text[i].isWhitespace()) i++
                    value = text.substring(start, i)
                }
                if (key.isNotEmpty() && key !in out) out[key] = value.trim()
            }
            return out
        }
    }
}
