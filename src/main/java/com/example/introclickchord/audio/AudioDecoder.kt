/*
 * MediaExtractor feeds compressed samples of the chosen track into a MediaCodec decoder, and every
 * decoded output buffer is appended to one in-memory byte stream. Only after the decoder reports
 * end of stream are those bytes turned into shorts, using the encoding, rate and channel count
 * from the decoder's last reported output format. The converters and resample work only on the
 * arrays they are given, while decode releases the codec and extractor in finally blocks and turns
 * any exception into null.
 */
package com.example.introclickchord.audio

import android.content.Context
import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.ranges.coerceIn

/**
 * Decodes the first audio track of [uri] into interleaved PCM16 at 44100Hz:
 *  - other rates   → linearly resampled to 44100
 *  - channel count → reported as 1 or 2
 *  - more channels → their front left/right pair
 *  - float PCM     → converted to PCM16
 * Returns null if anything fails.
 */
object AudioDecoder {

    /**
     * The whole decoded stream is held in memory before conversion: one minute of 44.1kHz stereo
     * PCM16 is about 10.6MB.
     */
    fun decode(context: Context, uri: Uri): DecodedAudio? {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(context, uri, null)
            var trackIndex = -1
            var format: MediaFormat? = null
            for (i in 0 until extractor.trackCount) {
                val f = extractor.getTrackFormat(i)
                val mime = f.getString(MediaFormat.KEY_MIME) ?: continue
                // Only the first track whose MIME starts with audio/ is used; any later audio
                // tracks are ignored.
                if (mime.startsWith("audio/")) { trackIndex = i; format = f; break }
            }
            if (trackIndex < 0 || format == null) return null
            extractor.selectTrack(trackIndex)

            val mime = format.getString(MediaFormat.KEY_MIME)!!

            val codec = MediaCodec.createDecoderByType(mime)
            // Released on every way out, a failed configure or decode included.
            try {
                codec.configure(format, null, null, 0)
                codec.start()

                val out = ByteArrayOutputStream()
                val info = MediaCodec.BufferInfo()
                var sawInputEos = false
                var sawOutputEos = false
                var outFormat = codec.outputFormat

                // Keep draining output until the decoder signals end of stream
                while (!sawOutputEos) {
                    if (!sawInputEos) {
                        // Waits up to 10ms (the timeout is in microseconds); a negative index just
                        // skips feeding on this pass while output still drains.
                        val inIndex = codec.dequeueInputBuffer(10_000L)
                        if (inIndex >= 0) {
                            val buf = codec.getInputBuffer(inIndex)!!
                            val size = extractor.readSampleData(buf, 0)
                            if (size < 0) {
                                // An empty buffer flagged END_OF_STREAM tells the decoder no more
                                // input follows; sawInputEos then stops all further feeding.
                                codec.queueInputBuffer(inIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                sawInputEos = true
                            } else {
                                codec.queueInputBuffer(inIndex, 0, size, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    val outIndex = codec.dequeueOutputBuffer(info, 10_000L)
                    when {
                        outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> outFormat = codec.outputFormat
                        outIndex >= 0 -> {
                            // The buffer flagged END_OF_STREAM can still carry samples, so it is
                            // copied before the loop exits.
                            if ((info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) sawOutputEos = true
                            val buf = codec.getOutputBuffer(outIndex)!!
                            val chunk = ByteArray(info.size)
                            // Positioning at info.offset, then filling a chunk of info.size bytes,
                            // copies exactly the valid region.
                            buf.position(info.offset)
                            buf.get(chunk)
                            out.write(chunk)
                            // Each buffer must go back to the codec, or it eventually has none
                            // left to fill.
                            codec.releaseOutputBuffer(outIndex, false)
                        }
                    }
                }
                codec.stop()

                // From here on the format is the decoder's output: its rate and channel count can
                // differ from the track's (SBR doubles the rate, parametric stereo adds a channel).
                format = outFormat
                val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
                // Clamped to 1..2 to match the downmix below, so a 6-channel stream reports 2.
                val channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT).coerceIn(1, 2)

                // A format without KEY_PCM_ENCODING is treated as PCM16.
                val encoding = outFormat.getInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
                val raw = out.toByteArray()
                val interleaved = when (encoding) {
                    AudioFormat.ENCODING_PCM_FLOAT -> floatBytesToShorts(raw)
                    else -> pcm16BytesToShorts(raw)
                }.let { pcm ->
                    // Past two channels (5.1, 7.1), the front left/right pair of each frame is kept.
                    val n = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                    // For n=6, output index 3 reads pcm[1*6+1]=pcm[7], the second channel of frame
                    // 1; integer division drops a trailing partial frame.
                    if (n <= 2) pcm else ShortArray(pcm.size / n * 2) { pcm[it / 2 * n + it % 2] }
                }
                val resampled = if (sampleRate != 44100) resample(interleaved, channels, sampleRate, 44100) else interleaved
                return DecodedAudio(resampled, channels)
            } finally {
                codec.release()
            }
        } catch (_: Exception) {
            return null
        } finally {
            extractor.release()
        }
    }

    private fun pcm16BytesToShorts(raw: ByteArray): ShortArray {
        // An odd trailing byte is ignored; pairs are little-endian, so bytes 0x34,0x12 give
        // 0x1234=4660.
        val n = raw.size / 2
        val out = ShortArray(n)
        var i = 0
        var j = 0
        while (i < n) {
            val lo = raw[j].toInt() and 0xFF
            // Left signed so the high byte carries the sample's sign.
            val hi = raw[j + 1].toInt()
            out[i] = ((hi shl 8) or lo).toShort()
            i++
            j += 2
        }
        return out
    }

    private fun floatBytesToShorts(raw: ByteArray): ShortArray {
        // Floats are read in device byte order; a trailing partial float is dropped.
        val floats = ByteBuffer.wrap(raw).order(ByteOrder.nativeOrder()).asFloatBuffer()
        val out = ShortArray(floats.limit())
        for (i in out.indices) {
            // Clamping first stops out-of-range values from wrapping: 1.5 becomes 32767, and -1
            // gives -32767, never -32768.
            val f = floats.get(i).coerceIn(-1f, 1f)
            out[i] = (f * 32767f).toInt().toShort()
        }
        return out
    }

    /** Linear-interpolation resample of interleaved PCM16. */
    internal fun resample(src: ShortArray, ch: Int, srcRate: Int, dstRate: Int): ShortArray {
        val srcFrames = src.size / ch
        // Length scales by dstRate/srcRate, so 48000 frames at 48000Hz become 44100; Long math
        // keeps frames×rate from overflowing Int.
        val dstFrames = (srcFrames.toLong() * dstRate / srcRate).toInt()
        val out = ShortArray(dstFrames * ch)
        val ratio = srcFrames.toDouble() / dstFrames
        for (frame in 0 until dstFrames) {
            val pos = frame * ratio
            // The clamp keeps idx+1 inside the source; with ratio 48000/44100≈1.088, frame 100
            // gets pos≈108.84, blending frames 108 and 109 with frac 0.84.
            val idx = pos.toInt().coerceIn(0, srcFrames - 2)
            val frac = pos - idx
            val a = idx * ch
            val b = (idx + 1) * ch
            for (c in 0 until ch) {
                val s0 = src[a + c]
                val s1 = src[b + c]
                out[frame * ch + c] = (s0 + (s1 - s0) * frac).toInt()
                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
            }
        }
        return out
    }
}
