/*
 * Loads a channel list from an M3U playlist fetched over HTTP and builds a program guide from
 * XMLTV feeds. load streams the body through M3uParser, turns its entries into channels with
 * hashed ids, and stores the id→URL map and the header guide addresses in fields. streamUrl and
 * guide read those fields, so stream lookups and the header-guide fallback only work after load
 * has run. Load errors always surface as ChannelListException, while guide feeds may fail one by
 * one without ending the merge.
 */
package app.dornetra.shared.playlist

import app.dornetra.shared.epg.EpgIndex
import app.dornetra.shared.epg.GuideShift
import app.dornetra.shared.epg.XmltvParser
import app.dornetra.shared.i18n.Message
import app.dornetra.shared.i18n.Messages
import app.dornetra.shared.match.Channel
import app.dornetra.shared.net.providerTimeouts
import app.dornetra.shared.xtream.ChannelListException
import app.dornetra.shared.xtream.NetworkFailure

import io.ktor.client.HttpClient
import io.ktor.client.request.header
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsChannel
import io.ktor.http.HttpHeaders
import io.ktor.http.isSuccess
import io.ktor.utils.io.readUTF8Line

import java.util.concurrent.CancellationException

/**
 * Reads an M3U playlist from a URL. The body is parsed line by line, and the stream URLs are kept
 * in a separate map rather than in [Channel].
 */
class M3uSource(
    private val http: HttpClient,
    private val url: String,
    override val epgUrl: String? = null,
) : PlaylistSource {

    /**
     * Read on every guide call and passed to the parser, so a change takes effect on the next
     * guide load.
     */
    override var guideShift: GuideShift = GuideShift.NONE

    /** id → stream URL. */
    private var links: Map<String, String> = emptyMap()

    /** The guide linked in the playlist header, used when no EPG address was entered. */
    private var headerGuides: List<String> = emptyList()

    override suspend fun load(): LoadedChannels {
        val playlist = fetch()
        val (channels, streams) = toChannels(playlist.entries)
        // Replaced as a whole on each load; until then streamUrl returns null for every channel.
        links = streams
        headerGuides = playlist.guideUrls
        // Channels without a category are left out, and each distinct category maps to itself.
        return LoadedChannels(channels, groups = channels.mapNotNull { it.category }.distinct().associateWith { it })
    }

    override suspend fun guide(parser: XmltvParser): EpgIndex {
        val shifted = parser.shifted(guideShift)
        // The guide address entered at setup wins; the playlist's own header is only a fallback for
        // when none was given.
        val wanted = listOfNotNull(epgUrl).ifEmpty { headerGuides }
        if (wanted.isEmpty()) return EpgIndex.EMPTY

        // At most three feeds are read and merged. A feed that fails is skipped, never fatal.
        var merged = EpgIndex.EMPTY
        var failure: Exception? = null
        // If any feed succeeded, earlier failures are dropped; a failure is rethrown only when
        // nothing was merged.
        for (address in wanted.take(3)) {
            // Cancellation and non-Exception throwables are rethrown at once, so a cancelled load
            // stops instead of moving to the next feed.
            runCatching { merged += fetchGuide(http, address, shifted) }
                .onFailure { if (it is CancellationException || it !is Exception) throw it; failure = it }
        }
        // Nothing was merged and a feed failed: surface the last failure.
        if (merged === EpgIndex.EMPTY) failure?.let { throw it }
        return merged
    }

    /**
     * Ids come from toChannels, so a channel from an earlier load whose id no longer appears
     * yields null.
     */
    override fun streamUrl(channel: Channel): String? = links[channel.id]

    /**
     * Everything fails here as a [ChannelListException].
     *
     * The body is read line by line and never materialised as a whole.
     */
    private suspend fun fetch(): M3uPlaylist {
        val statement = try {
            http.prepareGet(url) {
                providerTimeouts()
                header(HttpHeaders.Accept, "*/*")
            }
        } catch (e: Exception) {
            throw ChannelListException(TITLE, NetworkFailure.of(e).message, e)
        }

        return try {
            // The response is handled inside this block, so the body stays open while it is
            // streamed and is released when the block returns.
            statement.execute { response ->
                when (val code = response.status.value) {
                    401, 403 -> throw ChannelListException(TITLE, Messages.text(Message.M3U_REFUSED, code))
                    404 -> throw ChannelListException(TITLE, Messages.text(Message.M3U_GONE))
                }
                if (!response.status.isSuccess()) {
                    throw ChannelListException(
                        TITLE,
                        Messages.text(Message.PROVIDER_SERVER_PROBLEM, response.status.value),
                    )
                }

                val channel = response.bodyAsChannel()
                val parser = M3uParser()
                var fed = 0

                while (true) {
                    // Each line is capped at 65536 characters; a null result means the body has
                    // ended.
                    val line = channel.readUTF8Line(65536) ?: break
                    parser.line(line)
                    // Give up after 50 lines that do not look like a playlist.
                    if (++fed == 50 && !parser.looksLikePlaylist) break
                }

                // Reached either at the end of the body or after the 50-line cut-off when nothing
                // looked like a playlist.
                if (!parser.looksLikePlaylist) throw ChannelListException(TITLE, Messages.text(Message.NOT_M3U))

                // The parsed result is the block's value; with no entries, skipped > 0 picks the
                // VOD-only message over the empty-playlist one.
                parser.result().apply {
                    if (entries.isEmpty()) {
                        throw ChannelListException(
                            TITLE,
                            if (skipped > 0) Messages.text(Message.M3U_VOD_ONLY) else Messages.text(Message.M3U_EMPTY),
                        )
                    }
                }
            }
        } catch (cancel: CancellationException) {
            // Rethrown before the generic catch so cancellation and errors already built here are
            // not wrapped a second time.
            throw cancel
        } catch (e: ChannelListException) {
            throw e
        } catch (e: Exception) {
            // A dropped connection while reading the body lands here, not at request time.
            throw ChannelListException(TITLE, NetworkFailure.of(e).message, e)
        }
    }

    companion object {
        /**
         * A getter, so the text is looked up on each access rather than stored once.
         */
        internal val TITLE: String get() = Messages.text(Message.CHANNELS_LOAD_TITLE)

        /**
         * Turns parsed entries into channels plus the id→URL map.
         *
         * The id hashes the channel's identity - the feed's own id, the name, the group - and not
         * its URL; repeated identities get a numeric suffix.
         */
        fun toChannels(entries: List<M3uEntry>): Pair<List<Channel>, Map<String, String>> {
            val seen = HashMap<String, Int>()
            val streams = HashMap<String, String>(entries.size * 2)

            // The fields are joined with a control character, so ("ab","c") and ("a","bc") produce
            // different bases.
            val channels = entries.map { entry ->
                val basis = listOf(entry.tvgId.orEmpty(), entry.name, entry.group.orEmpty())
                    .joinToString("\u0001")
                val base = "m" + fnv64(basis)
                // seen counts how often a base has been used: three identical entries get base,
                // base-1 and base-2 in playlist order.
                val ordinal = seen[base] ?: 0
                seen[base] = ordinal + 1
                val id = if (ordinal == 0) base else "$base-$ordinal"

                // Because ids are unique after suffixing, no stream URL overwrites another.
                streams[id] = entry.url

                Channel(
                    id,
                    entry.name,
                    entry.tvgId ?: entry.tvgName,
                    entry.group,
                    entry.group,
                )
            }
            return channels to streams
        }

        /** A short, stable, non-cryptographic tag for a string. */
        fun hash(text: String): String = fnv64(text)

        internal fun fnv64(text: String): String {
            var h = -0x340d631b7bdddcdbL
            // The hash runs over the UTF-8 bytes, each masked to 0..255 before the xor so negative
            // bytes do not spread into the high bits.
            for (b in text.encodeToByteArray()) {
                h = h xor (b.toLong() and 0xff)
                h *= 0x100000001b3L
            }
            // Written as unsigned hexadecimal with no leading zeros, so the tag can be shorter
            // than 16 characters.
            return h.toULong().toString(16)
        }
    }
}
