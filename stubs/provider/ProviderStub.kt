/*
 * Stand-in for an IPTV provider (an Xtream Codes style server), for tests and the README example.
 * It is not the real provider: a small local server on 127.0.0.1 (a free port) built on the JDK's
 * com.sun.net.httpserver, serving from the data it is handed:
 *  - player_api.php: log-in with the account standing, and the actions get_live_categories,
 *    get_live_streams[&category_id], get_vod_categories, get_series_categories,
 *    get_vod_streams[&category_id], get_series[&category_id], get_vod_info, get_series_info;
 *  - xmltv.php (plain, or gzip when gzipGuide is set) and guide.xml / guide.xml.gz;
 *  - the M3U playlist (playlist.m3u and get.php);
 *  - live streams: /live/{user}/{pass}/{id}.ts and /timeshift/... as MPEG-TS paced in real time
 *    whose clock (TDT) runs delayMs behind the wall clock, and /hls/{id}/master.m3u8 with a media
 *    playlist whose PROGRAM-DATE-TIME edge is made from the current time, delayMs behind live.
 * Wrong user name or password → 401. "{base}" in the M3U and guide text becomes the server's URL.
 */
package stubs.provider

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.util.concurrent.Executors
import java.util.zip.GZIPOutputStream

class ProviderData(
    val liveCategories: JsonArray = JsonArray(emptyList()),
    val liveStreams: JsonArray = JsonArray(emptyList()),
    val vodCategories: JsonArray = JsonArray(emptyList()),
    val seriesCategories: JsonArray = JsonArray(emptyList()),
    val vodStreams: JsonArray = JsonArray(emptyList()),
    val series: JsonArray = JsonArray(emptyList()),
    val vodInfo: Map<String, JsonElement> = emptyMap(),
    val seriesInfo: Map<String, JsonElement> = emptyMap(),
    val xmltv: String = "<tv></tv>",
    val m3u: String = "#EXTM3U\n",
    val maxConnections: Int = 1,
    val expiresAt: Long = Instant.now().epochSecond + 30L * 86_400,
    val timezone: String = "UTC",
)

class ProviderStub(
    val username: String,
    val password: String,
    var data: ProviderData = ProviderData(),
) : AutoCloseable {
    /** The account standing sent on log-in: Active, Expired, Banned, Disabled. */
    @Volatile var status = "Active"
    @Volatile var gzipGuide = false
    /** Prefix JSON bodies with a UTF-8 byte-order mark, as some providers do. */
    @Volatile var bom = false
    /** How far the live streams run behind the wall clock. */
    @Volatile var delayMs = 5_000L
    /** Requests seen, as "path?query", for tests that check what was asked. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base: String get() = "http://127.0.0.1:${server.address.port}"
    val port: Int get() = server.address.port

    init {
        server.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        server.createContext("/") { ex ->
            try {
                handle(ex)
            } catch (_: IOException) {
                // the client went away
            } finally {
                ex.close()
            }
        }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.rawPath
        val query = queryOf(ex.requestURI.rawQuery)
        requests += path + (ex.requestURI.rawQuery?.let { "?$it" } ?: "")
        val parts = path.trim('/').split('/').map { URLDecoder.decode(it, Charsets.UTF_8) }
        when {
            path == "/player_api.php" ->
                if (!authorised(query)) send(ex, 401, "text/plain", "Unauthorized".toByteArray())
                else api(ex, query)
            path == "/xmltv.php" ->
                if (!authorised(query)) send(ex, 401, "text/plain", "Unauthorized".toByteArray())
                else guide(ex, gzipGuide)
            path == "/guide.xml" -> guide(ex, false)
            path == "/guide.xml.gz" -> guide(ex, true)
            path == "/playlist.m3u" || path == "/get.php" ->
                send(ex, 200, "audio/x-mpegurl", data.m3u.replace("{base}", base).toByteArray())
            (parts.firstOrNull() == "live" || parts.firstOrNull() == "timeshift") && parts.size >= 4 ->
                if (parts[1] != username || parts[2] != password) send(ex, 401, "text/plain", ByteArray(0))
                else transportStream(ex)
            parts.firstOrNull() == "hls" && parts.size == 3 -> hls(ex, parts[2])
            else -> send(ex, 404, "text/plain", "Not found".toByteArray())
        }
    }

    private fun authorised(query: Map<String, String>) =
        query["username"] == username && query["password"] == password

    private fun api(ex: HttpExchange, query: Map<String, String>) {
        val d = data
        val category = query["category_id"]
        fun filtered(items: JsonArray) =
            if (category == null) items
            else JsonArray(items.filter { (it as? JsonObject)?.get("category_id")?.jsonPrimitive?.content == category })
        val body: JsonElement = when (query["action"]) {
            null -> login()
            "get_live_categories" -> d.liveCategories
            "get_live_streams" -> filtered(d.liveStreams)
            "get_vod_categories" -> d.vodCategories
            "get_series_categories" -> d.seriesCategories
            "get_vod_streams" -> filtered(d.vodStreams)
            "get_series" -> filtered(d.series)
            "get_vod_info" -> d.vodInfo[query["vod_id"]] ?: JsonArray(emptyList())
            "get_series_info" -> d.seriesInfo[query["series_id"]] ?: JsonArray(emptyList())
            else -> JsonArray(emptyList())
        }
        val text = body.toString().toByteArray()
        val bytes = if (bom) byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) + text else text
        send(ex, 200, "application/json", bytes)
    }

    private fun login() = buildJsonObject {
        putJsonObject("user_info") {
            put("username", username)
            put("password", password)
            put("auth", 1)
            put("status", status)
            put("exp_date", data.expiresAt.toString())
            put("is_trial", "0")
            put("active_cons", "0")
            put("max_connections", data.maxConnections.toString())
            putJsonArray("allowed_output_formats") { add(JsonPrimitive("m3u8")); add(JsonPrimitive("ts")) }
        }
        putJsonObject("server_info") {
            put("url", "127.0.0.1")
            put("port", port.toString())
            put("timezone", data.timezone)
        }
    }

    private fun guide(ex: HttpExchange, gzip: Boolean) {
        val xml = data.xmltv.replace("{base}", base).toByteArray()
        if (!gzip) return send(ex, 200, "application/xml", xml)
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(xml) }
        send(ex, 200, "application/gzip", out.toByteArray())
    }

    // HLS: a master playlist naming one variant, and a media playlist of four 2 s segments whose
    // last one ends delayMs - holdBack behind now, so a player holding back 6 s is delayMs behind.
    private fun hls(ex: HttpExchange, file: String) {
        val text = when (file) {
            "master.m3u8" -> "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000\nmedia.m3u8\n"
            "media.m3u8" -> {
                val edge = System.currentTimeMillis() - delayMs + 6_000
                val sequence = edge / 2_000
                val start = sequence * 2_000 - 4 * 2_000
                buildString {
                    append("#EXTM3U\n#EXT-X-VERSION:6\n#EXT-X-TARGETDURATION:2\n")
                    append("#EXT-X-SERVER-CONTROL:HOLD-BACK=6.0\n#EXT-X-MEDIA-SEQUENCE:${sequence - 4}\n")
                    for (i in 0 until 4) {
                        append("#EXT-X-PROGRAM-DATE-TIME:${Instant.ofEpochMilli(start + i * 2_000L)}\n")
                        append("#EXTINF:2.000,\nseg${sequence - 4 + i}.ts\n")
                    }
                }
            }
            else -> return send(ex, 404, "text/plain", ByteArray(0))
        }
        send(ex, 200, "application/vnd.apple.mpegurl", text.toByteArray())
    }

    // MPEG-TS paced in real time: PAT and PMT up front, then every 100 ms a PCR packet and a few
    // video packets, and once a second a TDT carrying the source's UTC, delayMs behind now.
    private fun transportStream(ex: HttpExchange) {
        ex.responseHeaders.add("Content-Type", "video/mp2t")
        ex.sendResponseHeaders(200, 0)
        val out = ex.responseBody
        out.write(section(0x0000, byteArrayOf(0x00, 0xB0.toByte(), 0x0D, 0x00, 0x01, 0xC1.toByte(), 0, 0,
            0x00, 0x01, 0xF0.toByte(), 0x00), crc = true))
        out.write(section(0x1000, byteArrayOf(0x02, 0xB0.toByte(), 0x12, 0x00, 0x01, 0xC1.toByte(), 0, 0,
            0xE1.toByte(), 0x00, 0xF0.toByte(), 0x00, 0x1B, 0xE1.toByte(), 0x00, 0xF0.toByte(), 0x00), crc = true))
        val started = System.nanoTime()
        var tick = 0L
        var continuity = 0
        while (true) {
            val pcr = (System.nanoTime() - started) / 1_000_000 * 90
            out.write(pcrPacket(pcr))
            repeat(5) { out.write(videoPacket(continuity++ and 0x0F)) }
            if (tick % 10 == 0L) out.write(tdt(System.currentTimeMillis() - delayMs))
            out.flush()
            tick++
            Thread.sleep(100)
        }
    }

    private fun packet(pid: Int, pusi: Boolean, control: Int): ByteArray = ByteArray(188) { 0xFF.toByte() }.also {
        it[0] = 0x47
        it[1] = ((if (pusi) 0x40 else 0) or (pid shr 8 and 0x1F)).toByte()
        it[2] = (pid and 0xFF).toByte()
        it[3] = control.toByte()
    }

    private fun section(pid: Int, table: ByteArray, crc: Boolean): ByteArray {
        val p = packet(pid, true, 0x10)
        p[4] = 0 // pointer_field
        table.copyInto(p, 5)
        if (crc) {
            val c = crc32(table)
            for (i in 0 until 4) p[5 + table.size + i] = (c ushr (24 - 8 * i)).toByte()
        }
        return p
    }

    private fun pcrPacket(pcr: Long): ByteArray = packet(0x100, false, 0x20).also {
        it[4] = 183.toByte() // adaptation field fills the packet
        it[5] = 0x10 // PCR flag
        it[6] = (pcr shr 25).toByte()
        it[7] = (pcr shr 17).toByte()
        it[8] = (pcr shr 9).toByte()
        it[9] = (pcr shr 1).toByte()
        it[10] = ((pcr and 1).toInt() shl 7 or 0x7E).toByte()
        it[11] = 0
    }

    private fun videoPacket(continuity: Int) = packet(0x100, false, 0x10 or continuity).also {
        for (i in 4 until 188) it[i] = (i and 0x7F).toByte()
    }

    private fun tdt(utcMs: Long): ByteArray {
        val t = Instant.ofEpochMilli(utcMs).atOffset(ZoneOffset.UTC)
        val mjd = (t.toLocalDate().toEpochDay() + 40_587).toInt()
        fun bcd(v: Int) = ((v / 10 shl 4) or (v % 10)).toByte()
        return section(0x14, byteArrayOf(0x70, 0x70, 0x05, (mjd shr 8).toByte(), mjd.toByte(),
            bcd(t.hour), bcd(t.minute), bcd(t.second)), crc = false)
    }

    private fun crc32(bytes: ByteArray): Int {
        var crc = -1
        for (b in bytes) {
            crc = crc xor (b.toInt() and 0xFF shl 24)
            repeat(8) { crc = if (crc < 0) (crc shl 1) xor 0x04C11DB7 else crc shl 1 }
        }
        return crc
    }

    private fun send(ex: HttpExchange, code: Int, type: String, body: ByteArray) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) }
    }

    private fun queryOf(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val key = it.substringBefore('=')
            URLDecoder.decode(key, Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }
}

