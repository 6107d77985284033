package com.example.introclickchord.audio

import android.content.Context
import android.util.Log
import com.example.introclickchord.model.ChordType
import com.example.introclickchord.model.MusicalKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.pow

/**
 * Builds piano chords from individual notes loaded from a bundled 44100 Hz / 16-bit mono WAV asset.
 *
 * Expected asset name : [ASSET_NAME]
 * Expected note count  : [NOTE_COUNT]  MIDI notes [24..95], one note per detected region
 *
 * Architecture:
 *   1. [load] reads the WAV PCM data, detects the note regions by amplitude,
 *      applies a short fade-out, and stores them in
 *      [noteBuffers] indexed 0..71 (MIDI 24..95).
 *
 *   2. [generateChord] takes each voice from its piano note (resampled via
 *      linear interpolation when it lies outside the sampled range), sums all
 *      chord voices, and returns a PCM [ShortArray] at [SAMPLE_RATE] Hz.
 *
 * Gain staging:
 *   Sample amplitude is untouched on load apart from the fade-out.
 *   The mix is divided by the voice count and scaled by 0.75.
 */
class PianoSampler {

    companion object {
        private const val ASSET_NAME   = "piano_samples.wav"
        const val SAMPLE_RATE           = 44100

        /** Expected note coverage: MIDI 24 (C1) to 95 (B6), 72 notes total. */
        const val FIRST_MIDI            = 24
        const val LAST_MIDI             = 95
        const val NOTE_COUNT            = LAST_MIDI - FIRST_MIDI + 1   // 72

        // ── Note-onset detection constants ────────────────────────────────────
        private const val ONSET_DB               = -40.0   // trigger level for note start
        private const val RELEASE_DB             = -70.0   // below this = "silence" between notes
        private const val SILENCE_CONFIRM_SAMPLES = SAMPLE_RATE / 20  // 50 ms of sustained silence
        private const val FADE_OUT_SAMPLES        = SAMPLE_RATE / 200  // 5 ms linear fade-out
        /** Minimum acceptable note span = 500 ms. Shorter detections are dropped. */
        private const val MIN_NOTE_SAMPLES        = SAMPLE_RATE / 2    // 22050 samples = 500 ms
    }

    // Index 0 → MIDI [FIRST_MIDI], index 71 → MIDI [LAST_MIDI]
    private val noteBuffers = arrayOfNulls<ShortArray>(NOTE_COUNT)

    @Volatile var isLoaded = false
        private set

    // ── Load ──────────────────────────────────────────────────────────────────

    /**
     * Reads and processes the bundled WAV asset on [Dispatchers.IO].
     * @return true if at least one note was loaded successfully.
     */
    suspend fun load(context: Context): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.i("PianoSampler", "load() started")
            val pcm = readPcmFromAsset(context) ?: return@withContext false
            Log.i("PianoSampler", "PCM read: ${pcm.size} samples (${pcm.size / SAMPLE_RATE.toFloat()}s)")

            val regions = detectNoteRegions(pcm)
            Log.i("PianoSampler", "Detection done: ${regions.size} notes found")
            // Regions are mapped to notes purely by order. A missed or extra detection shifts
            // every later note's MIDI number, whatever pitch it actually holds.
            if (regions.size != NOTE_COUNT)
                Log.w("PianoSampler", "Detected ${regions.size} notes, expected $NOTE_COUNT")

            // Extra regions beyond 72 are dropped. With fewer regions, the top indices stay null
            // and those notes are skipped at chord time.
            val count = minOf(regions.size, NOTE_COUNT)
            for (i in 0 until count) {
                val range = regions[i]
                val len   = range.last - range.first + 1
                // FADE_OUT_SAMPLES is 220. The factor runs from 220/220 at len − 220 down to 1/220
                // on the last sample. Since every region is at least 22050 samples long, the fade
                // never reaches the start.
                val buf   = ShortArray(len) { j ->
                    val s = pcm[range.first + j].toInt()
                    // Apply fade-out to last FADE_OUT_SAMPLES
                    if (j >= len - FADE_OUT_SAMPLES) {
                        (s * ((len - j).toFloat() / FADE_OUT_SAMPLES))
                            .toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                    } else {
                        s.toShort()
                    }
                }
                noteBuffers[i] = buf
            }

            isLoaded = count > 0
            Log.i("PianoSampler", "Loaded $count/$NOTE_COUNT notes from WAV")
            isLoaded
        } catch (e: Exception) {
            Log.e("PianoSampler", "Load failed: ${e.message}")
            false
        }
    }

    // ── Note-onset detection ──────────────────────────────────────────────────

    /**
     * Scans the PCM buffer and returns a list of [IntRange] covering each note.
     *
     * Algorithm:
     *   1. Walk forward until amplitude reaches [ONSET_DB] → note start found.
     *   2. Note ends when amplitude stays below [RELEASE_DB] for
     *      [SILENCE_CONFIRM_SAMPLES] (50 ms) continuously → note end = silence start.
     *   3. Resume scanning right after the confirmed silence.
     *
     * Regions shorter than [MIN_NOTE_SAMPLES] are skipped.
     */
    private fun detectNoteRegions(pcm: ShortArray): List<IntRange> {
        // onsetThr = 32767 × 10^(−40/20) ≈ 327 and releaseThr = 32767 × 10^(−70/20) ≈ 10, so a
        // note starts at |sample| ≥ 327 and ends only on a run of samples under 10.
        val onsetThr   = (32767.0 * 10.0.pow(ONSET_DB   / 20.0)).toInt()
        val releaseThr = (32767.0 * 10.0.pow(RELEASE_DB / 20.0)).toInt()
        val regions    = mutableListOf<IntRange>()
        var skipped    = 0

        var i = 0
        while (i < pcm.size) {
            if (Math.abs(pcm[i].toInt()) >= onsetThr) {
                // Found a note onset — now find where it ends
                val start = i
                var silentRun = 0
                var j = start + 1

                while (j < pcm.size) {
                    val amp = Math.abs(pcm[j].toInt())
                    if (amp < releaseThr) {
                        silentRun++
                        if (silentRun >= SILENCE_CONFIRM_SAMPLES) {
                            // j is the last sample of the silent run, so this is the first sample
                            // of that run; the region ends before the silence and does not include
                            // it.
                            val end = j - silentRun + 1
                            addOrSkip(regions, start, end, pcm.size, "mid") { skipped++ }
                            break
                        }
                    } else {
                        silentRun = 0
                    }
                    j++
                }

                // Reached end of PCM while note was still sounding — flush it
                if (j >= pcm.size && silentRun < SILENCE_CONFIRM_SAMPLES) {
                    addOrSkip(regions, start, pcm.size, pcm.size, "last") { skipped++ }
                }
                // Restarts just past the confirmed silence, or past the end after a flush, so no
                // sample is scanned twice.
                i = j + 1
            } else {
                i++
            }
        }

        if (skipped > 0) Log.w("PianoSampler", "Skipped $skipped transient(s) shorter than 500 ms")
        return regions
    }

    /**
     * Adds [start until end] to [regions] if its length meets [MIN_NOTE_SAMPLES],
     * otherwise calls [onSkip] and logs the transient for debugging.
     */
    private inline fun addOrSkip(
        regions: MutableList<IntRange>,
        start: Int, end: Int,
        totalSamples: Int,
        tag: String,
        onSkip: () -> Unit
    ) {
        val len = end - start
        val ms  = len * 1000 / SAMPLE_RATE
        val t   = start / SAMPLE_RATE.toFloat()
        if (len >= MIN_NOTE_SAMPLES) {
            regions.add(start until end)
            Log.i("PianoSampler", "Note #${regions.size} [$tag]: ${t}s  ${ms}ms")
        } else {
            onSkip()
            Log.i("PianoSampler", "SKIP [$tag]: ${t}s  ${ms}ms  (< ${MIN_NOTE_SAMPLES * 1000 / SAMPLE_RATE}ms)")
        }
    }

    // ── WAV reader ────────────────────────────────────────────────────────────

    /** Parses the WAV 'data' chunk and returns 16-bit little-endian PCM as [ShortArray]. */
    private fun readPcmFromAsset(context: Context): ShortArray? {
        val bytes = context.assets.open(ASSET_NAME).use { it.readBytes() }

        // Scan for the 'data' chunk id
        var offset = -1
        var i = 0
        // Only the first "data" byte pattern is matched. The i < size − 8 bound keeps the id and
        // its 4-byte length field inside the array.
        while (i < bytes.size - 8) {
            if (bytes[i] == 'd'.code.toByte()     &&
                bytes[i+1] == 'a'.code.toByte()   &&
                bytes[i+2] == 't'.code.toByte()   &&
                bytes[i+3] == 'a'.code.toByte()) {
                offset = i + 8   // skip 'data' + 4-byte length field
                break
            }
            i++
        }

        if (offset < 0) { Log.e("PianoSampler", "WAV data chunk not found"); return null }

        // The length field is not read: every byte to the end of the file counts as sample data,
        // and an odd final byte is dropped by the division.
        val sampleCount = (bytes.size - offset) / 2
        return ShortArray(sampleCount) { j ->
            val lo = bytes[offset + j * 2].toInt() and 0xFF
            // lo is masked so its sign does not spread; hi keeps its sign to make the result
            // signed. For example, bytes 0x00, 0x80 give −32768 and 0xFF, 0x7F give 32767.
            val hi = bytes[offset + j * 2 + 1].toInt()
            ((hi shl 8) or lo).toShort()
        }
    }

    // ── Chord generation ──────────────────────────────────────────────────────

    /**
     * Returns a PCM [ShortArray] at [SAMPLE_RATE] Hz for the chord.
     * Its length is that of the first loaded note buffer; [durationMs] is only
     * used when no note is loaded.
     *
     * Each chord voice is taken from its piano note, summed across the voicing,
     * divided by the voice count and scaled by 0.75.
     */
    fun generateChord(
        key:        MusicalKey,
        chordType:  ChordType,
        durationMs: Int
    ): ShortArray {
        val rootMidi  = SynthEngine.keyToMidi(key)
        // Semitones above 7 move the root down an octave, e.g. semitone 9 gives 69 − 12 = 57.
        val keyOctAdj = if (key.semitone() > 7) -12 else 0
        val intervals = voicingIntervals(key, chordType)

        // Every chord has the length of the first loaded note, e.g. 22050 samples for a 500 ms
        // region, whatever durationMs asks for.
        val numSamples = noteBuffers.firstOrNull { it != null }?.size
            ?: (SAMPLE_RATE * durationMs / 1000)

        val mixed = IntArray(numSamples)
        var voicingCount = 0

        for (iv in intervals) {
            val voiceMidi = rootMidi + iv + keyOctAdj
            // A voice with no loaded sample is left out and does not count toward the divisor, so
            // missing notes do not quieten the rest.
            val voiceBuf  = getPitchedSamples(voiceMidi, numSamples) ?: continue
            voicingCount++
            for (n in 0 until minOf(numSamples, voiceBuf.size)) {
                mixed[n] += voiceBuf[n].toInt()
            }
        }

        // No voice had a sample, so the result is silence of the same length.
        if (voicingCount == 0) return ShortArray(numSamples)

        // Scale: divide by voice count, apply 75 % headroom, clamp to Short range
        val gainFactor = 0.75f
        val result = ShortArray(numSamples)
        for (n in 0 until numSamples) {
            // Short fade-in on the first 10 ms to avoid a click at buffer start
            val envelope = if (n < SAMPLE_RATE / 100) n.toFloat() / (SAMPLE_RATE / 100) else 1f
            // For example, 4 voices each at 20000 give 80000 / 4 × 0.75 = 15000. The average of
            // in-range samples times 0.75 stays inside Short range.
            val scaled   = (mixed[n].toFloat() / voicingCount * gainFactor * envelope).toInt()
            result[n]    = scaled.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return result
    }

    /**
     * Returns a PCM buffer for [midiNote] sized exactly [numSamples] long.
     *
     * Uses the sample of [midiNote] clamped to [FIRST_MIDI]..[LAST_MIDI]; for notes
     * outside that range it resamples by linear interpolation to shift the pitch
     * by the remaining semitone offset. Returns null if that sample isn't loaded.
     */
    private fun getPitchedSamples(midiNote: Int, numSamples: Int): ShortArray? {
        val clampedMidi = midiNote.coerceIn(FIRST_MIDI, LAST_MIDI)
        val sourceIdx   = clampedMidi - FIRST_MIDI
        val source      = noteBuffers[sourceIdx] ?: return null

        // Pitch ratio: how many source samples to advance per output sample
        // ratio > 1 → pitch up (read faster), ratio < 1 → pitch down (read slower)
        val semitoneShift = midiNote - clampedMidi
        // For example, MIDI 97 plays note 95 with shift +2, so ratio = 2^(2/12) ≈ 1.122. MIDI 22
        // plays note 24 with ratio ≈ 0.891. Notes in range get ratio 1.
        val ratio         = 2.0.pow(semitoneShift / 12.0)

        val out = ShortArray(numSamples)
        for (j in 0 until numSamples) {
            val srcPos  = j * ratio
            val srcIdx0 = srcPos.toInt()
            val fract   = (srcPos - srcIdx0).toFloat()

            out[j] = when {
                // Reading past the source end writes zero. A pitched-up or short source therefore
                // ends in silence rather than wrapping.
                srcIdx0 >= source.size     -> 0
                // At ratio 1 the fraction is always 0, so the sample is copied directly.
                ratio == 1.0              -> source[srcIdx0]
                srcIdx0 + 1 < source.size -> {
                    // Linear interpolation between adjacent samples
                    val interp = (source[srcIdx0].toFloat() +
                                  (source[srcIdx0 + 1] - source[srcIdx0]) * fract)
                    interp.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                }
                else -> source[srcIdx0]
            }
        }
        return out
    }

    // ── Voicing table (mirrors SynthEngine.generateChord) ────────────────────

    private fun voicingIntervals(key: MusicalKey, chordType: ChordType): IntArray {
        // A minor third is 3 semitones and a major third is 4; every voicing below is built on
        // this.
        val third = if (key.isMinor) 3 else 4
        return when (chordType) {
            ChordType.ROOT_ON_TOP    -> intArrayOf(0, third,     7, 12)
            ChordType.OPEN_VOICING   -> intArrayOf(-5, third, 12)
            ChordType.DOUBLE_ROOT    -> intArrayOf(-12, third,  7, 12)
            ChordType.SCALE_COLOR_TOP -> intArrayOf(0, third,   7, 12 + third)
            // All four voices sit at or below the root, an octave below the other voicings.
            ChordType.BARITONE       -> intArrayOf(-12, third - 12, -5, 0)
        }
    }
}
