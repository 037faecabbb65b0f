/*
 * Turns a streamed HTTP body into parsed data on the JVM. An XMLTV guide, gzipped or plain, goes
 * to the given parser, and a JSON array is decoded element by element through a caller's mapper.
 * Each function wraps the channel in a buffered stream and peeks at its first bytes with mark and
 * reset before choosing how to read the rest.
 */
package app.dornetra.shared.net

import app.dornetra.shared.epg.EpgIndex
import app.dornetra.shared.epg.XmltvParser
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.jvm.javaio.toInputStream
import java.io.BufferedInputStream
import java.util.zip.GZIPInputStream
import kotlin.io.readBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.DecodeSequenceMode
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeToSequence
import nl.adaptivity.xmlutil.xmlStreaming

/**
 * JVM: stream through java.io, resetting to sniff the gzip magic bytes without
 * buffering the whole body. Blocking reads run on the IO dispatcher, off the caller's.
 */
suspend fun parseXmltvStream(
    body: ByteReadChannel,
    parser: XmltvParser,
): EpgIndex =
    withContext(Dispatchers.IO) {
        val raw = BufferedInputStream(body.toInputStream())
        raw.mark(2)
        // The && short-circuits, so a first byte other than 0x1f reads only one byte. A body
        // shorter than two bytes reads -1 and counts as plain.
        val isGzip = raw.read() == 0x1f && raw.read() == 0x8b
        // Resetting hands the peeked header bytes on to the gzip or XML reader instead of losing
        // them.
        raw.reset()

        val input = if (isGzip) GZIPInputStream(raw, 65536) else raw
        input.bufferedReader().use { reader -> parser.parse(xmlStreaming.newGenericReader(reader, false)) }
    }

suspend fun <T> readJsonItems(
    body: ByteReadChannel,
    json: Json,
    map: (JsonObject) -> T?,
): JsonItems<T> =
    withContext(Dispatchers.IO) {
        val input = BufferedInputStream(body.toInputStream())
        input.use {
            // Peek the first significant byte to decide the mode, and reset so the
            // stream decoder reads the array from its very start.
            it.mark(8192)
            var first: Int
            do {
                first = it.read()
            } while (first == ' '.code || first == '\n'.code || first == '\r'.code ||
                first == '\t'.code ||
                // UTF-8 BOM bytes
                first == 0xEF || first == 0xBB || first == 0xBF
            )
            it.reset()
            // Step past a UTF-8 byte-order mark, which neither decoder below accepts.
            it.mark(3)
            if (!(it.read() == 0xEF && it.read() == 0xBB && it.read() == 0xBF)) it.reset()
            if (first != '['.code) {
                // An empty body reads -1 above, so it lands here with empty text. readBytes
                // returns everything from the mark on, leading whitespace included.
                return@withContext JsonItems.NotArray(it.readBytes().decodeToString())
            }
            val items =
                json
                    .decodeToSequence<JsonElement>(it, DecodeSequenceMode.ARRAY_WRAPPED)
                    .mapNotNull { element -> (element as? JsonObject)?.let(map) }
                    .toList()
            JsonItems.Items(items)
        }
    }
