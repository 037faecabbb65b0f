/*
 * Wraps one provider account's HTTP API: JSON calls go to `player_api.php` with the credentials
 * and an optional action as query parameters, the XMLTV guide comes from `xmltv.php`, and playback
 * URLs are built locally with the credentials percent-encoded into the path. Every JSON call runs
 * through withResponse, which turns 401/403 into InvalidLogin, other non-success statuses into
 * Http, and any other non-cancellation failure into Network, while passing existing
 * XtreamExceptions and cancellation through unchanged. Small responses are read whole by getJson.
 * Lists are decoded item by item through readJsonItems, falling back to a whole-text parse when
 * the body is not an array. The guide uses its own timeout policy and a streaming XMLTV parse
 * inside the same kind of error mapping.
 */
package app.dornetra.shared.xtream

import app.dornetra.shared.epg.EpgIndex
import app.dornetra.shared.epg.XmltvParser
import app.dornetra.shared.net.JsonItems
import app.dornetra.shared.net.guideTimeouts
import app.dornetra.shared.net.parseXmltvStream
import app.dornetra.shared.net.providerTimeouts
import app.dornetra.shared.net.readJsonItems
import app.dornetra.shared.vod.Movie
import app.dornetra.shared.vod.MovieDetails
import app.dornetra.shared.vod.Show
import app.dornetra.shared.vod.ShowDetails
import app.dornetra.shared.vod.VodCategory
import io.ktor.client.HttpClient
import io.ktor.client.request.parameter
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.isSuccess
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readRemaining
import java.util.concurrent.CancellationException
import kotlin.time.Duration
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime
import kotlinx.io.readString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Talks to an Xtream Codes server's `player_api.php` (and `xmltv.php`). Credentials travel as
 * query parameters: username, password, and an action.
 *
 * [authenticate] reads the login body (`user_info.auth`, `user_info.status`), not just the HTTP
 * status. Bodies are read as text or streamed; lists stream through [JsonItems] instead of
 * materializing one [JsonElement] tree.
 */
class XtreamClient(
    private val httpClient: HttpClient,
    val credentials: XtreamCredentials,
) {
    /**
     * Shared by parseOrThrow and the streaming list readers. ignoreUnknownKeys keeps extra
     * provider fields from failing decoding, and isLenient accepts relaxed JSON such as unquoted
     * strings.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /** Logs in and returns the account standing. Throws [XtreamException] if login fails. */
    suspend fun authenticate(): XtreamAccount {
        // Called with no action, so no action parameter is sent and getJson treats a blank body as
        // a failed login rather than an empty collection.
        val root = getJson() as? JsonObject
            ?: throw XtreamException.Malformed("login response is not an object")
        val user = root.obj("user_info") ?: throw XtreamException.InvalidLogin()
        // Only an explicit 0 rejects the login; a missing `auth` reads as null, which is not 0, so
        // it passes.
        if (user.int("auth") == 0) throw XtreamException.InvalidLogin()
        val account = XtreamAccount(
            status = when (user.string("status")?.lowercase()) {
                "active" -> XtreamAccountStatus.Active
                "expired" -> XtreamAccountStatus.Expired
                "banned" -> XtreamAccountStatus.Banned
                "disabled" -> XtreamAccountStatus.Disabled
                else -> XtreamAccountStatus.Unknown
            },
            expiry = user.long("exp_date")?.let { Instant.fromEpochSeconds(it) },
            maxConnections = user.int("max_connections"),
            activeConnections = user.int("active_cons"),
            isTrial = user.bool("is_trial"),
            allowedOutputFormats = user.stringList("allowed_output_formats"),
            serverTimezone = root.obj("server_info")?.string("timezone"),
        )
        // Unknown is allowed through, so a missing or unrecognised status never blocks login. A
        // status of "Expired", for example, lowercases to "expired" and throws
        // AccountNotActive(Expired).
        if (account.status != XtreamAccountStatus.Active && account.status != XtreamAccountStatus.Unknown) {
            throw XtreamException.AccountNotActive(account.status)
        }
        return account
    }

    /**
     * Categories without a `category_id` are dropped; a missing name becomes an empty string.
     */
    suspend fun liveCategories(): List<XtreamCategory> =
        getJson("get_live_categories").objects().mapNotNull { c ->
            val id = c.string("category_id") ?: return@mapNotNull null
            XtreamCategory(id = id, name = c.string("category_name").orEmpty())
        }

    /** All live channels, or one category's when [categoryId] is given. */
    suspend fun liveStreams(categoryId: String? = null): List<XtreamLiveStream> =
        withResponse(
            "get_live_streams",
            extra = categoryId?.let { mapOf("category_id" to it) } ?: emptyMap(),
        ) { body ->
            // Decode the array item by item; a body that is not an array falls back to parsing
            // its whole text.
            val result = try {
                readJsonItems(body, json) { it.toLiveStream() }
            } catch (e: CancellationException) {
                // Cancellation is caught ahead of the generic Exception handler so that coroutine
                // cancellation is not reported as Malformed.
                throw e
            } catch (e: Exception) {
                throw XtreamException.Malformed("channel list is not JSON")
            }
            // NotArray carries the raw text. Blank text parses to an empty object through
            // parseOrEmpty, and any other text must still be valid JSON or Malformed is thrown.
            when (result) {
                is JsonItems.Items -> result.items
                is JsonItems.NotArray -> parseOrEmpty(result.text).objects().mapNotNull { it.toLiveStream() }
            }
        }

    private fun JsonObject.toLiveStream(): XtreamLiveStream? {
        // An entry without a numeric `stream_id` cannot be played, so it is skipped. Archive days
        // count only when `tv_archive` is true, and a missing duration gives 0.
        val id = long("stream_id") ?: return null
        return XtreamLiveStream(
            streamId = id,
            name = string("name")?.trim().orEmpty(),
            categoryId = string("category_id"),
            epgChannelId = string("epg_channel_id"),
            logoUrl = string("stream_icon"),
            tvArchiveDays = if (bool("tv_archive")) int("tv_archive_duration") ?: 0 else 0,
        )
    }

    // MARK: Movies and series

    suspend fun movieCategories(): List<VodCategory> =
        categories("get_vod_categories")

    suspend fun seriesCategories(): List<VodCategory> =
        categories("get_series_categories")

    /**
     * Shared by the movie and series category calls; only the action differs, and names are
     * trimmed.
     */
    private suspend fun categories(action: String): List<VodCategory> =
        getJson(action).objects().mapNotNull { c ->
            val id = c.string("category_id") ?: return@mapNotNull null
            VodCategory(id = id, name = c.string("category_name")?.trim().orEmpty())
        }

    /** All movies, or one category's when [categoryId] is given. */
    suspend fun movies(categoryId: String? = null): List<Movie> =
        items("get_vod_streams", categoryId, ::movieOf)

    /** All series, or one category's when [categoryId] is given. */
    suspend fun shows(categoryId: String? = null): List<Show> =
        items("get_series", categoryId, ::showOf)

    /**
     * The item reader for movies and series: when read returns null, that item is dropped in both
     * the streaming path and the fallback path.
     */
    private suspend fun <T : Any> items(
        action: String,
        categoryId: String?,
        read: (JsonObject) -> T?,
    ): List<T> = withResponse(
        action,
        extra = categoryId?.let { mapOf("category_id" to it) } ?: emptyMap(),
    ) { body ->
        val result = try {
            readJsonItems(body, json, read)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw XtreamException.Malformed("list is not JSON")
        }
        when (result) {
            is JsonItems.Items -> result.items
            is JsonItems.NotArray -> parseOrEmpty(result.text).objects().mapNotNull(read)
        }
    }

    /**
     * The id travels as the `vod_id` query parameter. A blank body reaches movieDetailsOf as an
     * empty object, not as an error.
     */
    suspend fun movieDetails(movieId: Long): MovieDetails? =
        movieDetailsOf(getJson("get_vod_info", mapOf("vod_id" to movieId.toString())))

    suspend fun showDetails(showId: Long): ShowDetails? =
        showDetailsOf(getJson("get_series_info", mapOf("series_id" to showId.toString())))

    /** A playable movie URL in its container format. */
    fun movieUrl(movieId: Long, container: String): String =
        "${credentials.server}/movie/${enc(credentials.username)}/${enc(credentials.password)}/$movieId.${extension(container)}"

    /** A playable episode URL in its container format. */
    fun episodeUrl(episodeId: String, container: String): String =
        "${credentials.server}/series/${enc(credentials.username)}/${enc(credentials.password)}/${enc(episodeId)}.${extension(container)}"

    private fun extension(container: String): String {
        // Containers travel from JSON metadata into a URL path — keep them a plain extension.
        val c = container.trim().lowercase()
        // For example, " MKV " becomes "mkv" and "m3u8" is kept, while "x" (too short) or
        // "mp4?a=1" (punctuation) falls back to "mp4".
        return if (c.length in 2..5 && c.all { it.isLetterOrDigit() }) c else "mp4"
    }

    // MARK: EPG + playback URLs

    /**
     * Fetches the provider's XMLTV guide and parses it into an [EpgIndex].
     *
     * Streams the body through [parser]'s streaming path — never a single `bodyAsText()` — and
     * uses the [guideTimeouts] policy. Failures surface as [XtreamException].
     */
    suspend fun guide(parser: XmltvParser): EpgIndex {
        // prepareGet only builds the request; it is sent inside execute, and a failure while
        // building it is reported as Network.
        val statement = try {
            httpClient.prepareGet(xmltvUrl()) { guideTimeouts() }
        } catch (e: Exception) {
            throw XtreamException.Network(e)
        }
        return try {
            // The response is open only inside this block, so the whole XMLTV stream must be
            // parsed here before execute returns.
            statement.execute { response ->
                if (!response.status.isSuccess()) throw XtreamException.Http(response.status.value)
                parseXmltvStream(response.bodyAsChannel(), parser)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: XtreamException) {
            // An Http thrown inside the block passes through unchanged instead of being rewrapped
            // as Network.
            throw e
        } catch (e: Exception) {
            throw XtreamException.Network(e)
        }
    }

    /** The XMLTV endpoint URL. */
    fun xmltvUrl(): String =
        "${credentials.server}/xmltv.php?username=${enc(credentials.username)}&password=${enc(credentials.password)}"

    /** A playable live URL. [container] overrides the requested format; default "ts". */
    fun liveStreamUrl(streamId: Long, container: String = "ts"): String =
        "${credentials.server}/live/${enc(credentials.username)}/${enc(credentials.password)}/$streamId.$container"

    /**
     * The timeshift URL: a dedicated endpoint with the window length in MINUTES (at least one,
     * with a partial minute rounding up) and a start folded into the path as `yyyy-MM-dd:HH-mm`.
     *
     * The path-folded start is written in the wall-clock of [zone], the provider's time zone.
     */
    fun timeshiftUrl(
        streamId: Long,
        start: Instant,
        duration: Duration,
        zone: TimeZone,
    ): String {
        // For example, a 90-second duration rounds up to 2; 120 seconds stays 2; 30 seconds
        // rounds up to 1, and a zero duration is raised to 1.
        val minutes = duration.inWholeMinutes
            .let { if (duration.inWholeSeconds % 60 != 0L) it + 1 else it }.coerceAtLeast(1)
        return "${credentials.server}/timeshift/${enc(credentials.username)}/${enc(credentials.password)}" +
            "/$minutes/${timeshiftStart(start, zone)}/$streamId.ts"
    }

    companion object {
        /** The zone named by [name] (such as `server_info.timezone`), or UTC when blank or unknown. */
        fun zoneOf(name: String?): TimeZone =
            name?.takeIf { it.isNotBlank() }?.let { runCatching { TimeZone.of(it.trim()) }.getOrNull() }
                ?: TimeZone.UTC

        fun timeshiftStart(start: Instant, zone: TimeZone): String {
            // Converting with the provider's zone makes the path show the provider's wall-clock
            // time, not the device's.
            val t = start.toLocalDateTime(zone)
            fun two(n: Int) = n.toString().padStart(2, '0')
            // Month, day, hour and minute are zero-padded to two digits, so month 3, day 7, 09:05
            // gives "-03-07:09-05" after the year, which is not padded.
            return "${t.year}-${two(t.month.number)}-${two(t.day)}:${two(t.hour)}-${two(t.minute)}"
        }
    }

    // MARK: Plumbing

    private suspend fun getJson(action: String? = null, extra: Map<String, String> = emptyMap()): JsonElement =
        withResponse(action, extra) { body ->
            // A leading byte-order mark is not JSON; drop it before parsing.
            val text = body.readRemaining().readString().removePrefix("\uFEFF")
            // A blank body is a failed login when authenticating, an empty collection everywhere else.
            if (text.isBlank()) {
                // Only authenticate calls getJson without an action.
                if (action == null) throw XtreamException.InvalidLogin()
                // Every other action gets an empty object, so list helpers built on it see an
                // empty collection.
                return@withResponse JsonObject(emptyMap())
            }
            parseOrThrow(text)
        }

    // Runs one request and hands the (open) body channel to [read], mapping HTTP statuses to
    // XtreamExceptions.
    private suspend fun <T> withResponse(
        action: String?,
        extra: Map<String, String>,
        read: suspend (ByteReadChannel) -> T,
    ): T {
        // Credentials are sent as query parameters on every call; Ktor encodes the parameter
        // values.
        val statement = httpClient.prepareGet("${credentials.server}/player_api.php") {
            providerTimeouts()
            parameter("username", credentials.username)
            parameter("password", credentials.password)
            if (action != null) parameter("action", action)
            extra.forEach { (k, v) -> parameter(k, v) }
        }
        return try {
            statement.execute { response ->
                if (response.status.value == 401 || response.status.value == 403) {
                    throw XtreamException.InvalidLogin()
                }
                if (!response.status.isSuccess()) throw XtreamException.Http(response.status.value)
                // The channel is only valid while execute runs, so read must consume all of it
                // before returning.
                read(response.bodyAsChannel())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: XtreamException) {
            // Malformed and InvalidLogin thrown by read keep their type instead of becoming
            // Network.
            throw e
        } catch (e: Exception) {
            throw XtreamException.Network(e)
        }
    }

    /**
     * Any parse failure becomes Malformed, and the underlying exception is not kept.
     */
    private fun parseOrThrow(text: String): JsonElement = try {
        json.parseToJsonElement(text)
    } catch (e: Exception) {
        throw XtreamException.Malformed("not JSON")
    }

    private fun parseOrEmpty(text: String): JsonElement =
        if (text.isBlank()) JsonObject(emptyMap()) else parseOrThrow(text)

    private fun enc(part: String): String =
        // Conservative: unreserved characters only. UTF-8 aware — credentials can be non-ASCII,
        // and %-encoding raw UTF-16 chars would emit invalid percent sequences.
        buildString {
            part.encodeToByteArray().forEach { byte ->
                val ch = (byte.toInt() and 0xFF).toChar()
                // The string is encoded byte by byte in UTF-8. A byte of 128 or more maps to a
                // char code of 128 or more, fails the ASCII test and is escaped, so "é" becomes
                // "%C3%A9" and a space becomes "%20". The && binds tighter than ||, so "-._~" is
                // kept as is.
                if (ch.isLetterOrDigit() && ch.code < 128 || ch in "-._~") append(ch)
                else append('%').append("0123456789ABCDEF"[(byte.toInt() shr 4) and 0xF])
                    .append("0123456789ABCDEF"[byte.toInt() and 0xF])
            }
        }
}
