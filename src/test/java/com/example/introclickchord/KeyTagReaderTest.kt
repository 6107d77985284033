/*
 * Checks KeyTagReader's parsing of key names, then its reading of keys from files. Minimal
 * ID3v2.2, v2.3 and v2.4 tags and FLAC VorbisComment blocks are built by hand as bytes. Each is
 * written to a cache file with 64 zero bytes after it and read back through a file Uri. Comparing
 * whole maps or lists at once shows every wrong result in a single failure.
 */
package com.example.introclickchord

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.example.introclickchord.audio.KeyTagReader
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The rules under job 3: key names in tags, and the ID3v2 / FLAC fields that hold them.
@RunWith(RobolectricTestRunner::class)
class KeyTagReaderTest {

    @Test
    fun parseKeyString_camelotOpenKeyStandardNamesAndOff() {
        val expected = mapOf(
            // Camelot: 8B is C major, 8A its relative A minor.
            "8A" to "Am", "8B" to "C", "1b" to "B", "12A" to "C#m", "5a" to "Cm",
            // Open Key: 1d is C major, 1m its relative A minor.
            "1d" to "C", "1m" to "Am", "6M" to "G#m", "8D" to "C#",
            // Standard names; flats come out as the sharp of the note below.
            "Am" to "Am", "C#" to "C#", "Bb" to "A#", "B" to "B", "bm" to "Bm", "Ebm" to "D#m", "Cb" to "B", " F#m " to "F#m",
            // Absent or not a key.
            "OFF" to null, "off" to null, "" to null, "13A" to null, "0d" to null, "H" to null, "C major" to null,
        )
        // Maps every input through parseKeyString and keeps null for rejected strings, so one
        // comparison covers all cases.
        assertEquals(expected, expected.mapValues { KeyTagReader.parseKeyString(it.key)?.display })
    }

    @Test
    fun readKey_findsKeyInId3v22v23v24AndFlacTags() {
        // Java's UTF_16 writes a big-endian byte order mark before the text, which is what
        // encoding byte 1 expects.
        val utf16 = "F#m".toByteArray(Charsets.UTF_16) // with a BOM
        // Each key is a whole file image and its value is the key name expected from it, or null.
        val files = mapOf(
            id3(2, 0, byteArrayOf(), frame(2, "TT2", "Title"), frame(2, "TKE", "Em")) to "Em",
            // v2.3 extended header: its size (6) leaves out its own 4 bytes.
            id3(3, 0x40, byteArrayOf(0, 0, 0, 6) + ByteArray(6), frame(3, "TIT2", "Title"), frame(3, "TKEY", utf16, 1)) to "F#m",
            // v2.4 extended header: its size (6) counts its own 4 bytes.
            id3(4, 0x40, byteArrayOf(0, 0, 0, 6, 1, 0), frame(4, "TKEY", "11B\u0000", 3)) to "A",
            id3(3, 0, byteArrayOf(), frame(3, "TIT2", "no key")) to null,
            flac("TITLE=x", "initialkey=F#m") to "F#m",
            flac("INITIALKEY=OFF") to null,
            "RIFF....WAVE".toByteArray() to null,
        )
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Each entry gets its own cache file, named by its index.
        val found = files.entries.mapIndexed { i, (bytes, _) ->
            val file = File(context.cacheDir, "tag$i").apply { writeBytes(bytes + ByteArray(64)) }
            KeyTagReader.readKey(context, Uri.fromFile(file))?.display
        }
        // mapOf keeps insertion order, so expected and found line up entry by entry.
        assertEquals(files.values.toList(), found)
    }

    private fun id3(version: Int, flags: Int, ext: ByteArray, vararg frames: ByteArray): ByteArray {
        val body = frames.fold(ext) { acc, f -> acc + f }
        // The header is "ID3", the major version, revision 0, the flags, then four size bytes with
        // only the last one set. Bodies must stay under 128 bytes, where that single byte means
        // the same in the syncsafe and plain size encodings.
        return "ID3".toByteArray() + byteArrayOf(version.toByte(), 0, flags.toByte(), 0, 0, 0, body.size.toByte()) + body
    }

    private fun frame(version: Int, id: String, text: String, encoding: Int = 0) =
        frame(version, id, text.toByteArray(), encoding)

    private fun frame(version: Int, id: String, text: ByteArray, encoding: Int): ByteArray {
        // The frame size counts the encoding byte plus the text bytes and must stay under 128.
        val size = (text.size + 1).toByte()
        // A v2.2 frame header has a 3-byte size; v2.3 and v2.4 use a 4-byte size followed by 2
        // flag bytes.
        val head = if (version == 2) byteArrayOf(0, 0, size) else byteArrayOf(0, 0, 0, size, 0, 0)
        // In ID3v2 encoding 0 is ISO-8859-1, 1 is UTF-16 with a BOM and 3 is UTF-8.
        return id.toByteArray() + head + encoding.toByte() + text
    }

    /** fLaC, a STREAMINFO block, then the last block: a VorbisComment with [comments]. */
    private fun flac(vararg comments: String): ByteArray {
        // A 4-byte little-endian length that carries only the low 16 bits.
        fun le(n: Int) = byteArrayOf(n.toByte(), (n shr 8).toByte(), 0, 0)
        // VorbisComment layout: a vendor string length and text, the comment count, then each
        // comment prefixed by its length. c.length counts bytes only because the comments are
        // ASCII.
        val vorbis = comments.fold(le(3) + "ref".toByteArray() + le(comments.size)) { acc, c -> acc + le(c.length) + c.toByteArray() }
        // The first block header has type 0 and length 34. Byte 0x84 sets the last-block flag on
        // type 4, the VorbisComment, and its 3-byte length uses only the low byte, so the comments
        // must stay under 256 bytes.
        return "fLaC".toByteArray() + byteArrayOf(0, 0, 0, 34) + ByteArray(34) +
            byteArrayOf(0x84.toByte(), 0, 0, vorbis.size.toByte()) + vorbis
    }
}
