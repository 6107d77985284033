package com.example.introclickchord.audio

import java.io.OutputStream

/**
 * MP3 encoder implemented in the same native library as the BPM detector.
 */
object Mp3Encoder {

    /**
     * The native library loads on the first use of this object.
     */
    init { System.loadLibrary("introclickchord") }

    /**
     * Encodes [stereoSamples] (interleaved L/R, 16-bit) to [out] as MP3.
     * [bitrate] is in kbps.
     */
    fun encode(
        stereoSamples: ShortArray,
        sampleRate:    Int,
        bitrate:       Int = 320,
        out:           OutputStream,
    ) {
        val h     = nativeInit(sampleRate, bitrate)
        var pos   = 0
        val CHUNK = 32768

        // The encoder is closed even when a write to [out] fails.
        try {
            while (pos < stereoSamples.size) {
                // A frame is one L/R pair, so a chunk takes up to 65536 shorts. A lone trailing short
                // is dropped by the division.
                val frames = minOf(CHUNK, (stereoSamples.size - pos) / 2)
                if (frames == 0) break
                val enc = nativeEncode(h, stereoSamples, pos, frames)
                if (enc.isNotEmpty()) out.write(enc)
                pos += frames * 2
            }

            // Flushing emits audio still buffered in the encoder. Without it the end of the track is
            // lost.
            val flush = nativeFlush(h)
            if (flush.isNotEmpty()) out.write(flush)
        } finally {
            nativeClose(h)
        }
    }

    private external fun nativeInit(sampleRate: Int, bitrate: Int): Long
    private external fun nativeEncode(handle: Long, pcm: ShortArray, offset: Int, frames: Int): ByteArray
    private external fun nativeFlush(handle: Long): ByteArray
    private external fun nativeClose(handle: Long)
}
