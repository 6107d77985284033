/*
 * Writes 16-bit PCM samples as a RIFF/WAVE stream with a 44-byte header. Header sizes come from
 * the summed chunk lengths first, then samples are encoded little-endian through one reused
 * buffer.
 */
package com.example.introclickchord.audio

import java.io.OutputStream

object WavWriter {
    /**
     * Stream 16-bit PCM sample [chunks] into one RIFF/WAVE stream. Data is written
     * chunk-by-chunk through a small reused buffer, so no single byte array holding
     * all samples is needed.
     */
    fun write(out: OutputStream, sampleRate: Int, channelCount: Int, vararg chunks: ShortArray) {
        var totalSamples = 0L
        for (chunk in chunks) totalSamples += chunk.size
        val dataSize = totalSamples * 2L
        out.write("RIFF".toByteArray())
        // The RIFF size counts the 36 header bytes after this field plus the data, e.g. 1000
        // samples give 2000 + 36 = 2036.
        out.writeLe32(36L + dataSize)
        out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray())
        out.writeLe32(16)
        out.writeLe16(1)
        out.writeLe16(channelCount)
        out.writeLe32(sampleRate.toLong())
        // Byte rate, e.g. 44100 Hz stereo gives 44100 * 2 * 2 = 176400.
        out.writeLe32(sampleRate.toLong() * channelCount * 2L)
        out.writeLe16(channelCount * 2)
        out.writeLe16(16)
        out.write("data".toByteArray())
        out.writeLe32(dataSize)
        val buf = ByteArray(8192)
        for (chunk in chunks) {
            var i = 0
            while (i < chunk.size) {
                var b = 0
                // b + 1 < buf.size leaves room for both bytes, so each write carries at most 4096
                // samples.
                while (b + 1 < buf.size && i < chunk.size) {
                    val s = chunk[i].toInt()
                    buf[b++] = (s and 0xFF).toByte()
                    buf[b++] = ((s shr 8) and 0xFF).toByte()
                    i++
                }
                out.write(buf, 0, b)
            }
        }
    }

    private fun OutputStream.writeLe32(v: Long) {
        // Low byte first, and only the low 32 bits are written.
        for (i in 0 until 4) write(((v shr (i * 8)) and 0xFF).toInt())
    }

    private fun OutputStream.writeLe16(v: Int) {
        write(v and 0xFF)
        write((v shr 8) and 0xFF)
    }
}
