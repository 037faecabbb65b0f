/*
 * Splits incoming bytes into 188-byte transport packets, carrying any unaligned tail into the next
 * call, and reads table sections and adaptation fields from them. Discovery is chained: the PAT
 * supplies pmtPid, the PMT then supplies pcrPid, and only after both are known are PCR samples
 * collected. Each new PCR is unwrapped against lastPcr, and a splice clears both lists. A TDT/TOT
 * clock stamp is recorded only once some PCR has been seen.
 */
package app.dornetra.shared.delay

import kotlin.math.abs
import kotlin.math.min

/**
 * Scans MPEG-TS bytes as they arrive: collects PCR samples of the program's
 * PCR PID, stamped with the local arrival time of their packet, and TDT/TOT
 * clock stamps pinned to the last PCR seen. Input that starts with an m3u8
 * header is flagged as a playlist and not parsed.
 */
internal class TsScan {
    class PcrSample(val pcr: Long, val arrivalMs: Long) // 90 kHz ticks
    class ClockStamp(val utcMs: Long, val pcr: Long)    // TDT/TOT: source UTC at this PCR

    val pcrs = ArrayList<PcrSample>()
    val clocks = ArrayList<ClockStamp>()
    var bytes = 0L
        private set
    var looksLikePlaylist = false // m3u8 playlist, not a broadcast stream
        private set

    fun feed(data: ByteArray, offset: Int, length: Int, arrivalMs: Long) {
        // The playlist check runs only on the very first chunk (bytes still 0), and that chunk
        // must hold at least 7 bytes.
        if (bytes == 0L && length >= 7 &&
            data.decodeToString(offset, offset + 7) == "#EXTM3U"
        ) looksLikePlaylist = true
        bytes += length
        if (looksLikePlaylist) return
        // The carry from the previous call is prepended, so a packet split across two calls is
        // still parsed whole.
        val buf = if (carry.isEmpty()) data.copyOfRange(offset, offset + length)
        else carry + data.copyOfRange(offset, offset + length)
        var i = 0
        while (i + 188 <= buf.size) {
            // Sync byte alone false-sync hunts stuffing runs; two sync bytes
            // 188 apart is the cheap discriminator. At the tail one suffices.
            if (buf[i] == 0x47.toByte() &&
                (i + 376 > buf.size || buf[i + 188] == 0x47.toByte())
            ) {
                packet(buf, i, arrivalMs)
                i += 188
            } else i++
        }
        // The loop stops once fewer than 188 bytes remain after i, so the carry is at most 187
        // bytes.
        carry = buf.copyOfRange(i, buf.size)
    }

    private var carry = ByteArray(0)
    private var pmtPid = -1
    private var pcrPid = -1
    private var lastPcr = -1L
    private var lastPcrArrival = 0L

    private fun packet(buf: ByteArray, p: Int, arrivalMs: Long) {
        val pusi = buf[p + 1].toInt() and 0x40 != 0
        val pid = (buf[p + 1].toInt() and 0x1F shl 8) or (buf[p + 2].toInt() and 0xFF)
        val afc = buf[p + 3].toInt() shr 4 and 3
        var payload = p + 4
        if (afc and 2 != 0) {
            val afLen = buf[p + 4].toInt() and 0xFF
            // afLen of at least 7 covers the flags byte plus the 6 PCR bytes, and 0x10 is the PCR
            // flag. pcrPid stays -1 until a PMT is parsed, so no earlier packet can match.
            if (afLen >= 7 && afLen < 184 && pid == pcrPid && buf[p + 5].toInt() and 0x10 != 0)
                pcr(readPcr(buf, p + 6), arrivalMs)
            // Skips the length byte and the adaptation field itself; if afLen is large enough,
            // payload reaches or passes the packet end and the next check drops the packet.
            payload = p + 5 + afLen
        }
        // Only a section that starts in this packet (PUSI set) is read, and only from this
        // packet's bytes.
        if (afc and 1 == 0 || payload >= p + 188 || !pusi) return
        val end = p + 188
        when (pid) {
            0x00 -> pat(buf, payload, end)
            pmtPid -> pmt(buf, payload, end)
            0x14 -> time(buf, payload, end)
        }
    }

    // The 33-bit PCR base (90 kHz) wraps every ~26.5 h.
    private fun pcr(raw: Long, arrivalMs: Long) {
        val unwrapped =
            if (lastPcr < 0) raw
            else unwrap(raw, lastPcr)
        // Encoder restart / stream switch inside a recording: splice, not
        // drift. A PCR jumping back more than 0.5 s, or running more than
        // 3 s ahead of the wall clock, starts the window over.
        if (lastPcr >= 0) {
            // Dividing by 90 turns ticks into milliseconds; for example, going from 900000 to
            // 945000 ticks gives 500 ms.
            val deltaStc = (unwrapped - lastPcr) / 90
            val deltaWall = arrivalMs - lastPcrArrival
            // Example: a PCR that advanced 5000 ms while only 1000 ms of wall time passed gives
            // 4000 ms, which is over 3000, so the window resets.
            if (deltaStc < -500 || deltaStc - deltaWall > 3000) {
                pcrs.clear(); clocks.clear()
                // The raw value becomes the new reference, so the next unwrap is measured from it.
                lastPcr = raw; lastPcrArrival = arrivalMs
                pcrs.add(PcrSample(raw, arrivalMs))
                return
            }
        }
        lastPcr = unwrapped
        lastPcrArrival = arrivalMs
        pcrs.add(PcrSample(unwrapped, arrivalMs))
    }

    private fun pat(buf: ByteArray, start: Int, end: Int) {
        val s = start + 1 + (buf[start].toInt() and 0xFF) // pointer_field
        if (s + 8 > end || buf[s].toInt() != 0) return    // pat only
        val sectionLen = (buf[s + 1].toInt() and 0xF shl 8) or (buf[s + 2].toInt() and 0xFF)
        // sectionLen counts the bytes after the length field, including the 4-byte CRC, so s + 3 +
        // sectionLen - 4 ends just before the CRC.
        val last = min(s + 3 + sectionLen - 4, end)       // stop before CRC
        // Skips the 8-byte section header to reach the first program entry.
        var i = s + 8
        while (i + 4 <= last) {
            val program = (buf[i].toInt() and 0xFF shl 8) or (buf[i + 1].toInt() and 0xFF)
            val pid = (buf[i + 2].toInt() and 0x1F shl 8) or (buf[i + 3].toInt() and 0xFF)
            // Program number 0 maps to the network PID rather than a PMT, so it is skipped.
            if (program != 0) { pmtPid = pid; return } // first program is enough
            i += 4
        }
    }

    private fun pmt(buf: ByteArray, start: Int, end: Int) {
        val s = start + 1 + (buf[start].toInt() and 0xFF)
        if (s + 12 > end || buf[s].toInt() != 2) return // pmt only
        // PCR_PID sits in section bytes 8-9, with the top 3 bits masked off.
        pcrPid = (buf[s + 8].toInt() and 0x1F shl 8) or (buf[s + 9].toInt() and 0xFF)
    }

    // TDT (0x70) / TOT (0x73): modified Julian date + BCD hh:mm:ss, the
    // source's UTC written into the stream itself.
    private fun time(buf: ByteArray, start: Int, end: Int) {
        val s = start + 1 + (buf[start].toInt() and 0xFF) // pointer_field
        if (s + 8 > end) return
        val tableId = buf[s].toInt() and 0xFF
        if (tableId != 0x70 && tableId != 0x73) return
        val mjd = (buf[s + 3].toInt() and 0xFF shl 8) or (buf[s + 4].toInt() and 0xFF)
        val h = bcd(buf[s + 5]) ?: return
        val m = bcd(buf[s + 6]) ?: return
        val sec = bcd(buf[s + 7]) ?: return
        if (h > 23 || m > 59 || sec > 59 || mjd < 40587L) return // 40587 = 1970-01-01
        // Example: MJD 40588 at 01:02:03 gives 86400 + 3723 = 90123 s.
        val utcSec = (mjd - 40587L) * 86400L + h * 3600L + m * 60L + sec
        if (lastPcr >= 0)
            // The stamp is tied to the latest PCR seen, not to a PCR carried in this packet.
            clocks.add(ClockStamp(utcSec * 1000L, lastPcr))
    }

    private fun bcd(v: Byte): Int? {
        val hi = v.toInt() shr 4 and 0xF
        val lo = v.toInt() and 0xF
        // Example: 0x59 gives 59, while 0x5A has a nibble above 9 and gives null.
        return if (hi <= 9 && lo <= 9) hi * 10 + lo else null
    }

    /**
     * Assembles the 33-bit base from 32 bits of the first four bytes plus the top bit of the
     * fifth; the extension bits are ignored.
     */
    private fun readPcr(buf: ByteArray, at: Int): Long =
        (buf[at].toLong() and 0xFF shl 25) or
            (buf[at + 1].toLong() and 0xFF shl 17) or
            (buf[at + 2].toLong() and 0xFF shl 9) or
            (buf[at + 3].toLong() and 0xFF shl 1) or
            (buf[at + 4].toLong() and 0x80 shr 7)

    companion object {
        /** Nearest representative of [raw] (mod 2^33) to the previous unwrapped value. */
        internal fun unwrap(raw: Long, reference: Long): Long {
            val wrap = 1L shl 33
            // Example: with reference 2^33 - 100 and raw 50, base is 0 and the candidates are 50 -
            // 2^33, 50 and 2^33 + 50; the last is closest (150 away), so the count moves forward
            // across the wrap.
            val base = reference - reference.mod(wrap)
            return listOf(base - wrap + raw, base + raw, base + wrap + raw)
                .minBy { abs(it - reference) }
        }
    }
}
