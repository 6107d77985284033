/*
 * Reads a musical key from the tag block at the start of an audio stream and turns that text into
 * a MusicalKey. readKey opens the URI, and parseTagKey chooses the ID3v2 frame walker or the FLAC
 * metadata-block walker from the first four bytes. The raw text then goes to parseKeyString. Each
 * parser reads the stream forward only once, so every step relies on the previous one having
 * consumed exactly its own bytes. An exception, an unknown header, a missing key field or
 * unrecognised text all end in null.
 */
package com.example.introclickchord.audio

import android.content.Context
import android.net.Uri
import android.util.Log
import com.example.introclickchord.model.MusicalKey
import java.io.InputStream
import java.nio.charset.Charset
import java.util.Locale

/**
 * Reads tag-embedded musical key from MP3 (ID3v2) and FLAC (VorbisComment) files.
 *
 * Parses ID3v2 headers directly — no additional dependencies required.
 * Format strings supported: Camelot ("8A"), open-key ("6d"), standard ("Am", "C#", "Bb").
 */
object KeyTagReader {

    fun readKey(context: Context, uri: Uri): MusicalKey? {
        return try {
            // A provider that returns no stream gives null. trim does not remove NUL characters,
            // so trimEnd strips the terminator that ID3 text may carry.
            context.contentResolver.openInputStream(uri)?.use { stream ->
                parseTagKey(stream)?.trim()?.trimEnd('\u0000')?.let { raw ->
                    val key = parseKeyString(raw)
                    Log.d("KeyTagReader", "tag='$raw' → ${key?.display ?: "unrecognised"}")
                    key
                }
            }
        } catch (e: Exception) {
            Log.w("KeyTagReader", "readKey: ${e.message}")
            null
        }
    }

    private fun parseTagKey(stream: InputStream): String? {
        val magic = ByteArray(4)
        if (stream.read(magic) != 4) return null
        return when {
            // "ID3" is only three bytes long, so the fourth byte already read is the ID3 major
            // version (2, 3 or 4). For FLAC, all four bytes are the marker.
            magic.startsWith("ID3") -> parseId3Key(magic[3].toInt() and 0xFF, stream)
            magic.startsWith("fLaC") -> parseFlacKey(stream)
            else -> null
        }
    }

    // ID3v2 text frames start with an encoding byte:
    //   0 → ISO-8859-1  1 → UTF-16 BOM  2 → UTF-16 BE  3 → UTF-8
    private fun parseId3Key(majorVersion: Int, stream: InputStream): String? {
        val hdr = ByteArray(6)
        // The remaining header bytes are the revision, the flags and four syncsafe size bytes.
        if (stream.read(hdr) != 6) return null
        val flags = hdr[1]
        // For example, size bytes 00 00 02 01 give 2 shl 7 or 1 = 257 bytes of tag after the
        // header.
        var remaining = syncsafeInt(hdr[2], hdr[3], hdr[4], hdr[5])
        // Flag bit 0x40 marks an extended header, which comes before the first frame.
        if (flags.toInt() and 0x40 != 0) {
            // Extended header — skip it
            val extHdr = ByteArray(4)
            if (stream.read(extHdr) != 4) return null
            val extSize = if (majorVersion >= 4) syncsafeInt(extHdr[0], extHdr[1], extHdr[2], extHdr[3])
                          else beInt4(extHdr)
            // v2.4 counts the size field in the size, v2.3 does not.
            stream.skip((if (majorVersion >= 4) extSize - 4 else extSize).coerceAtLeast(0).toLong())
        }
        // Version 2.2 frames use three-character IDs and three-byte sizes and have no flag bytes.
        // Later versions use four of each plus two flag bytes.
        val idLen = if (majorVersion == 2) 3 else 4
        val wantFrame = if (majorVersion == 2) "TKE" else "TKEY"
        val hasFlags = majorVersion >= 3 // v2.3/2.4 frames carry 2 flag bytes

        // The loop stops when the tag has too few bytes left for even an ID and a minimal size
        // field.
        while (remaining >= idLen + 3) {
            val idBuf = ByteArray(idLen)
            if (stream.read(idBuf) != idLen) return null
            remaining -= idLen
            val frameId = String(idBuf, Charsets.ISO_8859_1)
            // A NUL where an ID should start means padding, and no frame can follow it.
            if (frameId[0] == '\u0000') return null // padding — no more frames

            val sizeLen = if (majorVersion == 2) 3 else 4
            val sizeBuf = ByteArray(sizeLen)
            if (stream.read(sizeBuf) != sizeLen) return null
            remaining -= sizeLen

            val frameSize = when {
                majorVersion == 2 -> (sizeBuf[0].toInt() and 0xFF shl 16) or
                                     (sizeBuf[1].toInt() and 0xFF shl 8) or
                                      (sizeBuf[2].toInt() and 0xFF)
                // Version 2.4 frame sizes are syncsafe, but version 2.3 stores them as plain
                // big-endian integers.
                majorVersion >= 4 -> syncsafeInt(sizeBuf[0], sizeBuf[1], sizeBuf[2], sizeBuf[3])
                else -> beInt4(sizeBuf)
            }
            if (hasFlags) { stream.skip(2); remaining -= 2 }

            // This rejects sizes that are zero or larger than the tag before the text buffer is
            // allocated.
            if (frameSize <= 0 || frameSize > remaining) return null

            if (frameId == wantFrame) {
                // The first payload byte selects the text encoding, so the text itself is
                // frameSize - 1 bytes.
                val encoding = stream.read()
                val textBuf = ByteArray(frameSize - 1)
                stream.read(textBuf)
                val charset: Charset = when (encoding) {
                    // UTF_16 honours a byte-order mark when one is present and reads big-endian
                    // without one, so it covers both code 1 and code 2.
                    1, 2 -> Charsets.UTF_16
                    3 -> Charsets.UTF_8
                    else -> Charsets.ISO_8859_1
                }
                return String(textBuf, charset)
            }
            stream.skip(frameSize.toLong())
            remaining -= frameSize
        }
        return null
    }

    private fun parseFlacKey(stream: InputStream): String? {
        while (true) {
            val bh = ByteArray(4)
            if (stream.read(bh) != 4) return null
            // In a FLAC block header, the top bit of the first byte flags the final metadata
            // block. The low seven bits give the block type, and the next three bytes give the
            // length in big-endian order.
            val last = (bh[0].toInt() and 0x80) != 0
            val type = bh[0].toInt() and 0x7F
            val len = (bh[1].toInt() and 0xFF shl 16) or
                      (bh[2].toInt() and 0xFF shl 8) or
                       (bh[3].toInt() and 0xFF)
            // Block type 4 is the Vorbis comment block, and it is read into memory whole.
            if (type == 4) return parseVorbisCommentKey(ByteArray(len).also { stream.read(it) })
            stream.skip(len.toLong())
            // The last flag is checked only after the skip, so a final block of another type ends
            // the search with null.
            if (last) return null
        }
    }

    private fun parseVorbisCommentKey(data: ByteArray): String? {
        var pos = 0
        if (pos + 4 > data.size) return null
        // Vorbis comment lengths are little-endian, unlike the FLAC header. The vendor string is
        // skipped by advancing past its length.
        val vendorLen = leInt4(data, pos).also { pos += 4 + it }
        if (pos + 4 > data.size) return null
        val commentCount = leInt4(data, pos); pos += 4
        repeat(commentCount) {
            if (pos + 4 > data.size) return null
            val len = leInt4(data, pos); pos += 4
            if (pos + len > data.size) return null
            val comment = String(data, pos, len, Charsets.UTF_8); pos += len
            val eq = comment.indexOf('=')
            // The field name must be non-empty and matches INITIALKEY in any case. Everything
            // after the first '=' is returned.
            if (eq > 0 && comment.substring(0, eq).uppercase(Locale.ROOT) == "INITIALKEY") {
                return comment.substring(eq + 1)
            }
        }
        return null
    }

    /**
     * Each byte supplies only its low seven bits, so four bytes hold a 28-bit value.
     */
    private fun syncsafeInt(b0: Byte, b1: Byte, b2: Byte, b3: Byte): Int =
        (b0.toInt() and 0x7F shl 21) or (b1.toInt() and 0x7F shl 14) or
        (b2.toInt() and 0x7F shl 7)  or  (b3.toInt() and 0x7F)

    private fun beInt4(b: ByteArray): Int =
        (b[0].toInt() and 0xFF shl 24) or (b[1].toInt() and 0xFF shl 16) or
        (b[2].toInt() and 0xFF shl 8)  or  (b[3].toInt() and 0xFF)

    private fun leInt4(b: ByteArray, pos: Int): Int =
        (b[pos].toInt() and 0xFF) or (b[pos + 1].toInt() and 0xFF shl 8) or
        (b[pos + 2].toInt() and 0xFF shl 16) or (b[pos + 3].toInt() and 0xFF shl 24)

    private fun ByteArray.startsWith(str: String): Boolean {
        if (size < str.length) return false
        return str.indices.all { this[it] == str[it].code.toByte() }
    }

    // ── Key string parser ───────────────────────────────────────────────────────
    //   Camelot : 1-12 + A/a (minor) or B/b (major) — "8A", "8B"
    //   OpenKey : 1-12 + d (major) or m (minor), any case — "8d", "8m"
    //   Standard: note [+#/b] [m] — "Am", "C#", "Bb"

    fun parseKeyString(raw: String): MusicalKey? {
        val trimmed = raw.trim()
        if (trimmed.isBlank() || trimmed.uppercase(Locale.ROOT) == "OFF") return null

        // Camelot example: "8A" maps to Open Key position (8 + 4) % 12 + 1 = 1, minor, which gives
        // semitone 9 and so A minor.
        Regex("""^(\d{1,2})([AaBb])$""").find(trimmed)?.let { m ->
            val pos = m.groupValues[1].toInt().takeIf { it in 1..12 } ?: return null
            // Camelot 8B (C major) is Open Key 1d, so positions sit 7 ahead of Open Key's.
            val minor = m.groupValues[2].uppercase(Locale.ROOT) == "A"
            return MusicalKey.fromSemitone(openKeySemitone((pos + 4) % 12 + 1, minor), minor)
        }
        // Open Key example: "6m" takes table entry 11, adds 9 for minor and wraps to 20 % 12 = 8,
        // a minor key on semitone 8.
        Regex("""^(\d{1,2})([DdMm])$""").find(trimmed)?.let { m ->
            val pos = m.groupValues[1].toInt().takeIf { it in 1..12 } ?: return null
            val minor = m.groupValues[2].lowercase(Locale.ROOT) == "m"
            return MusicalKey.fromSemitone(openKeySemitone(pos, minor), minor)
        }
        val upper = trimmed.uppercase(Locale.ROOT)
        // The input is uppercased first, so a flat "b" reaches the regex as "B". For example, "Bb"
        // becomes "BB": letter B (11) minus one gives 10.
        Regex("""^([A-G])([#B]?)(M?)$""").find(upper)?.let { m ->
            val letter = m.groupValues[1]; val acc = m.groupValues[2]; val isMinor = m.groupValues[3] == "M"
            // Lowercase 'b' is flat; uppercase 'B' alone is B major, not Bb
            val semitone = letterSemitone(letter) + when { acc == "#" -> 1; acc == "B" -> -1; else -> 0 }
            // Adding 12 before the modulo wraps a flat below C: "Cb" gives -1 and then 11.
            return MusicalKey.fromSemitone((semitone + 12) % 12, isMinor)
        }
        return null
    }

    /**
     * Semitone offsets of the natural notes above C.
     */
    private fun letterSemitone(l: String) = when (l) {
        "C" -> 0; "D" -> 2; "E" -> 4; "F" -> 5; "G" -> 7; "A" -> 9; "B" -> 11; else -> 0
    }

    /**
     * Open Key position 1d is C major; each position adds 7 semitones mod 12, e.g. position 3
     * gives 14 mod 12 = 2. A minor position is the relative minor, 9 semitones up (1m is A minor).
     */
    private fun openKeySemitone(pos: Int, minor: Boolean) =
        (intArrayOf(0, 7, 2, 9, 4, 11, 6, 1, 8, 3, 10, 5)[pos - 1] + if (minor) 9 else 0) % 12
}
