/*
 * Recognises Xtream-style playlist links and reads URL query strings. xtreamLogin checks that the
 * path is get.php or player_api.php, then gets username and password through query, which
 * percent-decodes each value with decode.
 */
package app.dornetra.shared.playlist

object PlaylistLinks {

    /** The server and credentials spelled out by a `get.php` or
     * `player_api.php` link, or null when the link is neither or lacks them. */
    fun xtreamLogin(link: String): Triple<String, String, String>? {
        val url = link.trim()
        val scheme = url.indexOf("://").takeIf { it > 0 } ?: return null
        val afterScheme = url.substring(scheme + 3)
        val path = afterScheme.substringBefore('?').substringAfter('/', "").lowercase()
        if (path != "get.php" && path != "player_api.php") return null
        val params = query(url)
        val username = params["username"]?.takeIf { it.isNotEmpty() } ?: return null
        val password = params["password"]?.takeIf { it.isNotEmpty() } ?: return null
        val server = url.substring(0, url.indexOf('/', scheme + 3))
        return Triple(server, username, password)
    }

    /** Percent-decoded query parameters of a URL; `+` reads as a space. */
    fun query(link: String): Map<String, String> {
        val query = link.substringAfter('?', "").substringBefore('#')
        if (query.isEmpty()) return emptyMap()
        return query.split('&').mapNotNull { pair ->
            val key = pair.substringBefore('=', "")
            // Parts with no '=' or an empty key are dropped, a repeated key keeps its last value,
            // and keys are not decoded.
            if (key.isEmpty()) null else key to decode(pair.substringAfter('='))
        }.toMap()
    }

    /** Percent-decodes as raw UTF-8 bytes. A character-by-character decode
     * would wreck any multi-byte character written as two or more `%XX`. */
    private fun decode(value: String): String {
        val out = ArrayList<Byte>(value.length)
        var i = 0
        while (i < value.length) {
            // A '%' needs two following characters that parse as hex; otherwise, as with a
            // trailing "%4", it is copied literally.
            val hex = if (value[i] == '%' && i + 3 <= value.length) {
                value.substring(i + 1, i + 3).toIntOrNull(16)
            } else null
            when {
                hex != null -> {
                    out.add(hex.toByte())
                    i += 3
                }
                value[i] == '+' -> {
                    out.add(' '.code.toByte())
                    i++
                }
                else -> {
                    for (byte in value[i].toString().encodeToByteArray()) out.add(byte)
                    i++
                }
            }
        }
        // Bytes that are not valid UTF-8 become replacement characters.
        return out.toByteArray().decodeToString()
    }
}
