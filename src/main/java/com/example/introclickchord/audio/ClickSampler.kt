package com.example.introclickchord.audio

import android.content.Context
import android.util.Log
import com.example.introclickchord.model.ClickType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs

/**
 * Loads recorded click samples from a WAV asset and prepares two versions per built-in slot:
 *  - Stereo interleaved [L,R,...] at 44100Hz
 *  - Mono at 44100Hz, the louder channel per frame
 * Both have a short linear fade-out applied at the end.
 */
class ClickSampler {

    companion object {
        private const val ASSET_NAME       = "click_samples.wav"
        private const val SAMPLE_RATE      = 44100

        // Note detection thresholds in dBFS
        private val ONSET_DB   = -40.0
        private val RELEASE_DB = -60.0

        private const val MIN_NOTE_FRAMES       = 8820  // 200ms min
        private const val SILENCE_CONFIRM_FRAMES = 2205  // 50ms
        private const val PRE_ROLL_FRAMES       = 441    // 10ms pre-roll
        private const val FADE_OUT_FRAMES       = 220    // ~5ms fade-out
    }

    private val stereoBuffers = arrayOfNulls<ShortArray>(ClickType.builtIns.size)
    private val monoBuffers   = arrayOfNulls<ShortArray>(ClickType.builtIns.size)

    @Volatile private var loaded = false
    fun isLoaded() = loaded

    suspend fun load(context: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.i("ClickSampler", "load() started")
            val allPcm = readStereoFromAsset(context) ?: return@withContext false
            Log.i("ClickSampler", "PCM read: ${allPcm.size} samples (${allPcm.size / 2 / SAMPLE_RATE.toFloat()}s)")

            val allRegions = detectNoteRegions(allPcm)
            Log.i("ClickSampler", "Detection done: ${allRegions.size} regions found")

            val builtInCount = ClickType.builtIns.size

            // Slot order matches sample order in the asset.
            val loadCount = minOf(allRegions.size, builtInCount)

            for (i in 0 until loadCount) {
                val region   = allRegions[i]
                val onsetIdx = region.first
                val endIdx   = region.last

                // PRE_ROLL: start PRE_ROLL_FRAMES before onset
                val bufStart = onsetIdx - minOf(PRE_ROLL_FRAMES * 2, onsetIdx)
                val bufEnd   = endIdx
                val nFrames  = (bufEnd - bufStart) / 2  // frames = interleaved samples / channels
                // At most a tenth of the clip, so short clips are not mostly faded; 8820 frames
                // give min(220, 882) = 220.
                val fadeOut  = minOf(FADE_OUT_FRAMES, nFrames / 10)  // linear fade at end

                // Stereo interleaved, fade-out applied at the end
                val stereo = ShortArray(nFrames * 2)
                for (f in stereo.indices) {
                    val src = allPcm[bufStart + f]
                    val frameIdx = f / 2
                    // The gain falls from 1.0 at the first faded frame to 1/fadeOut on the last,
                    // for both samples of a frame.
                    stereo[f] = if (frameIdx >= nFrames - fadeOut)
                        (src * ((nFrames - frameIdx).toFloat() / fadeOut)).toInt()
                            .coerceIn(-32768, 32767).toShort()
                    else src
                }
                stereoBuffers[i] = stereo

                // Mono: per frame, the louder of left and right
                val mono = ShortArray(nFrames)
                for (f in 0 until nFrames) {
                    val l = allPcm[bufStart + f * 2]
                    val r = allPcm[bufStart + f * 2 + 1]
                    // The louder channel is taken rather than the average, so a click panned to
                    // one side keeps its full level.
                    val src = if (abs(l.toInt()) >= abs(r.toInt())) l else r
                    mono[f] = if (f >= nFrames - fadeOut)
                        (src * ((nFrames - f).toFloat() / fadeOut)).toInt()
                            .coerceIn(-32768, 32767).toShort()
                    else src
                }
                monoBuffers[i] = mono

                val builtInType = ClickType.builtIns[i]
                val startFrame = bufStart / 2  // interleaved → frame
                Log.i("ClickSampler", "Click #${i+1} (${builtInType.display}): onset=${onsetIdx/2/SAMPLE_RATE.toFloat()}s  buf_start=${startFrame/SAMPLE_RATE.toFloat()}s  ${nFrames*1000/SAMPLE_RATE}ms")
            }
            // Log extra detected segments for reference
            for (i in loadCount until allRegions.size) {
                val onsetIdx = allRegions[i].first
                Log.i("ClickSampler", "Other ${i - loadCount + 1}: ${onsetIdx/2/SAMPLE_RATE.toFloat()}s  ${(allRegions[i].last-onsetIdx)/2*1000/SAMPLE_RATE}ms (not loaded — extend ClickType enum to use)")
            }

            // Set only after every loaded buffer is stored; it is volatile because load runs on
            // the IO dispatcher.
            loaded = loadCount > 0
            Log.i("ClickSampler", "Loaded $loadCount/${ClickType.builtIns.size} clicks")
            return@withContext isLoaded()
        } catch (e: Exception) {
            Log.e("ClickSampler", "Load failed: ${e.message}")
            return@withContext false
        }
    }

    /** Interleaved stereo at 44100Hz. */
    fun getStereoBuffer(type: ClickType): ShortArray? {
        if (type.isUserSlot) return null
        // Slots are looked up by ordinal; user slots never have a buffer here.
        return stereoBuffers[type.ordinal]
    }

    /** Mono at 44100Hz, volume pre-applied. */
    fun getMonoBuffer(type: ClickType, volume: Float = 1f): ShortArray? {
        if (type.isUserSlot) return null
        val base = monoBuffers[type.ordinal] ?: return null
        // At unit volume the cached array itself is returned, so callers must not modify it.
        if (volume == 1f) return base
        return ShortArray(base.size) {
            (base[it] * volume).toInt().coerceIn(-32768, 32767).toShort()
        }
    }

    /**
     * Scans interleaved stereo PCM for frames louder than the onset threshold, then extends
     * each region until SILENCE_CONFIRM_FRAMES consecutive frames fall below the release
     * threshold. Regions shorter than MIN_NOTE_FRAMES are skipped.
     * Returns a list of index ranges (into the interleaved stereo PCM array).
     */
    private fun detectNoteRegions(pcm: ShortArray): List<IntRange> {
        // -40 dBFS gives 327 and -60 dBFS gives 32; the gap between them keeps a decaying note
        // from ending at the first quiet frame.
        val onsetThreshold   = (Short.MAX_VALUE.toDouble() * Math.pow(10.0, ONSET_DB / 20.0)).toInt()
        val releaseThreshold = (Short.MAX_VALUE.toDouble() * Math.pow(10.0, RELEASE_DB / 20.0)).toInt()

        val regions = mutableListOf<IntRange>()
        var i = 0
        var skipped = 0

        // Steps by two to stay frame-aligned; a trailing odd sample is never read.
        while (i < pcm.size - 1) {
            val peak1 = maxOf(abs(pcm[i].toInt()), abs(pcm[i + 1].toInt()))
            if (peak1 < onsetThreshold) { i += 2; continue }

            val start = i

            // Scan forward from onset, stop on a confirmed silence run
            var silenceRun = 0
            var j = start + 2
            while (j < pcm.size - 1) {
                val pk = maxOf(abs(pcm[j].toInt()), abs(pcm[j + 1].toInt()))
                if (pk < releaseThreshold) {
                    silenceRun += 1
                    if (silenceRun >= SILENCE_CONFIRM_FRAMES) {
                        // Index of the first frame of the silence run, so the region ends where
                        // the sound dropped below release: a run of 2205 at j began 2204 frames
                        // earlier.
                        val trimEnd = j - (silenceRun - 1) * 2
                        // Both sides are interleaved indices, hence the factor of 2: 8820 frames
                        // is 17640 samples.
                        if (trimEnd - start >= MIN_NOTE_FRAMES * 2) {
                            regions.add(start until trimEnd)
                            Log.i("ClickSampler", "Region #${regions.size}: ${start/2/SAMPLE_RATE.toFloat()}s  ${(trimEnd-start)/2*1000/SAMPLE_RATE}ms")
                        } else {
                            skipped++
                            Log.i("ClickSampler", "SKIP: ${start/2/SAMPLE_RATE.toFloat()}s  ${(trimEnd-start)/2*1000/SAMPLE_RATE}ms")
                        }
                        break
                    }
                } else {
                    silenceRun = 0
                }
                j += 2
            }

            // No confirmed silence before the data ran out, so the region runs to the end of the
            // array.
            if (j >= pcm.size - 1 && silenceRun < SILENCE_CONFIRM_FRAMES) {
                val end = pcm.size
                if (end - start >= MIN_NOTE_FRAMES * 2) {
                    regions.add(start until end)
                    Log.i("ClickSampler", "Region #${regions.size} (last): ${(end-start)/2*1000/SAMPLE_RATE}ms")
                } else { skipped++ }
            }

            // Resume one frame past where the scan stopped, so the silence run is never scanned
            // again as a new onset.
            i = j + 2  // advance past current region
        }

        if (skipped > 0) Log.w("ClickSampler", "Skipped $skipped short region(s)")
        return regions
    }

    private fun readStereoFromAsset(context: Context): ShortArray? {
        val bytes = context.assets.open(ASSET_NAME).use { it.readBytes() }
        var dataOffset = -1
        // The bound keeps i + 3 inside the array; samples start after the 4-byte "data" tag and
        // its 4-byte size.
        for (i in 0 until bytes.size - 8) {
            if (bytes[i] == 'd'.code.toByte() && bytes[i+1] == 'a'.code.toByte() &&
                bytes[i+2] == 't'.code.toByte() && bytes[i+3] == 'a'.code.toByte()) {
                dataOffset = i + 8; break
            }
        }
        if (dataOffset < 0) { Log.e("ClickSampler", "WAV data chunk not found"); return null }
        // Everything from the data offset to the end of the file is read as little-endian 16-bit
        // samples; an odd trailing byte is dropped.
        val n = (bytes.size - dataOffset) / 2
        return ShortArray(n) { j ->
            val lo = bytes[dataOffset + j * 2].toInt() and 0xFF
            val hi = bytes[dataOffset + j * 2 + 1].toInt()
            ((hi shl 8) or lo).toShort()
        }
    }
}
