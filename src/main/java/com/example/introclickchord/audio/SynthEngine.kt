package com.example.introclickchord.audio

import com.example.introclickchord.model.ChordType
import com.example.introclickchord.model.ClickType
import com.example.introclickchord.model.MusicalKey
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin

/**
 * Synthesises all audio from scratch — no asset files required.
 *
 * Sound design:
 *   • Chord — each voice blends a sine with a triangle wave, shaped by a short
 *     attack and an exponential decay over the chord duration.
 *   • Click — hi-hats are seeded noise bursts; rimshot and sticks are decaying
 *     sine tones.
 *   • Ping  — decaying 1.2 kHz sine (used for click types without their own sound).
 *
 * All output is 16-bit mono PCM at [SAMPLE_RATE] Hz.
 */
object SynthEngine {

    const val SAMPLE_RATE = 44100

    // ── Click samples (hi-hat, rimshot, sticks, and ping fallback) ────────────

    /**
     * Generates a short percussive sample (~55 ms) for [clickType] scaled by [volumeScale].
     *
     * • HIHAT_1 — closed pedal: bright noise burst, very fast decay
     * • HIHAT_2 — open pedal: noise shimmer with a slower decay
     * • RIMSHOT — two sine tones (500 Hz + 1400 Hz) with fast decay
     * • STICKS  — 800 Hz sine tap with medium decay
     * • All other types → [generatePing]
     *
     * [volumeScale] 0..1 linearly scales the peak amplitude.
     */
    fun generateClick(clickType: ClickType, volumeScale: Float = 1.0f): ShortArray {
        // ~55 ms at 44100 Hz
        val n   = 2425
        // Every waveform below stays within ±1, so with volumeScale ≤ 1 the peak stays under
        // 32767. Clipping only applies above 1.
        val amp = volumeScale * 26026.8281

        return when (clickType) {
            ClickType.HIHAT_1 -> {
                // Closed hi-hat: bright broadband tick, very fast decay
                val rng = Random(7L)
                ShortArray(n) { i ->
                    val t      = i.toDouble() / SAMPLE_RATE
                    // The envelope is exp(−9.9) ≈ 0.00005 at the last sample. HIHAT_2 ends near
                    // 0.0014, RIMSHOT near 0.007 and STICKS near 0.049.
                    val decay  = exp(-t * 180.0)
                    // Even samples get 0.7r + 0.3r = r and odd samples 0.7r − 0.3r = 0.4r. This
                    // alternating weighting brightens the noise while |value| ≤ 1.
                    val noise  = (rng.nextDouble() * 2.0 - 1.0).let { r -> 0.7 * r + (if (i % 2 == 0) r else -r) * 0.3 }
                    (noise * decay * amp).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                }
            }
            ClickType.HIHAT_2 -> {
                // Open hi-hat: mid-frequency shimmer with slightly longer ring
                val rng = Random(13L)
                ShortArray(n) { i ->
                    val t     = i.toDouble() / SAMPLE_RATE
                    val decay = exp(-t * 120.0)
                    val raw   = rng.nextDouble() * 2.0 - 1.0
                    // Even samples weigh 1.0 and odd samples 0.2, with the same ±1 bound.
                    val shimmer = 0.6 * raw + 0.4 * (if (i % 2 == 0) raw else -raw)
                    (shimmer * decay * amp).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                }
            }
            ClickType.RIMSHOT -> {
                // Rimshot: two sine tones with very fast decay
                ShortArray(n) { i ->
                    val t     = i.toDouble() / SAMPLE_RATE
                    val decay = exp(-t * 90.0)
                    val crack = 0.5 * sin(2.0 * PI * 500.0 * t) + 0.5 * sin(2.0 * PI * 1400.0 * t)
                    (crack * decay * amp).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                }
            }
            ClickType.STICKS -> {
                // Stick hits: sine tap with medium decay
                ShortArray(n) { i ->
                    val t     = i.toDouble() / SAMPLE_RATE
                    val decay = exp(-t * 55.0)
                    val tap   = sin(2.0 * PI * 800.0 * t)
                    (tap * decay * amp).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                }
            }
            else -> generatePing(volumeScale)
        }
    }

    /** Ping length: 80 ms at 44100 Hz. */
    private const val PING_SAMPLES = 3528

    /**
     * Generates a short synthesized ping for use as a click track:
     * a 1.2 kHz sine wave with exponential decay.
     * Used for [ClickType] values that have no dedicated sound.
     *
     * [volumeScale] 0..1 linearly scales the peak amplitude.
     */
    fun generatePing(volumeScale: Float = 1.0f): ShortArray {
        val freq  = 1200.0
        val decay = 30.0
        val amp   = volumeScale * 26026.8281
        return ShortArray(PING_SAMPLES) { i ->
            val t   = i.toDouble() / SAMPLE_RATE
            // Decay 30/s leaves exp(−2.4) ≈ 0.09 of the peak at the 3528th sample.
            val env = exp(-t * decay)
            (sin(2.0 * PI * freq * t) * env * amp).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    // ── Chord synthesis (sine + triangle blend) ───────────────────────────────

    fun generateChord(
        key:        MusicalKey,
        chordType:  ChordType,
        durationMs: Int
    ): ShortArray {
        // Integer math, e.g. 500 ms gives 22050 samples. 0 ms gives an empty array, and the loop
        // below never divides by a zero duration.
        val numSamples = SAMPLE_RATE * durationMs / 1000
        val output = ShortArray(numSamples)

        val rootMidi  = keyToMidi(key)
        val keyOctAdj = if (key.semitone() > 7) -12 else 0

        val third = if (key.isMinor) 3 else 4
        val intervals: IntArray = when (chordType) {
            ChordType.ROOT_ON_TOP     -> intArrayOf(0,   third,     7,    12)
            ChordType.OPEN_VOICING    -> intArrayOf(-5,  third,     12)
            ChordType.DOUBLE_ROOT     -> intArrayOf(-12, third,     7,    12)
            ChordType.SCALE_COLOR_TOP -> intArrayOf(0,   third,     7,    12 + third)
            ChordType.BARITONE        -> intArrayOf(-12, third - 12, -5,  0)
        }

        val durationSec = durationMs / 1000.0
        for (i in 0 until numSamples) {
            val t = i.toDouble() / SAMPLE_RATE
            // 15 ms linear attack, then exponential decay over the chord duration
            val env = (if (t < 0.015) t / 0.015 else 1.0) * exp(-t * 3.0 / durationSec)
            var sum = 0.0
            for (iv in intervals) {
                // Equal temperament with MIDI 69 = 440 Hz, e.g. MIDI 60 ≈ 261.6 Hz.
                val freq = 2.0.pow((iv + rootMidi + keyOctAdj - 69) / 12.0) * 440.0
                // 65 % sine + 35 % triangle
                sum += sin(2.0 * PI * freq * t) * 0.65 + (1.0 - abs(freq * t % 1.0 - 0.5) * 4.0) * 0.35
            }
            // Averaging the voices, then × 0.5, caps the peak near ±16383, leaving room for the
            // clicks summed on top.
            output[i] = (sum / intervals.size * env * 32767.0 * 0.5).toInt()
                .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
        return output
    }

    // ── Intro buffer assembler ────────────────────────────────────────────────

    /**
     * Assembles the full intro loop PCM by mixing a chord segment with click samples
     * placed at every beat position of every intro measure.
     *
     * Pipeline:
     *   1. Generate a one-beat chord segment ([generateChord]).
     *   2. Allocate the full intro buffer (chord layer + click layer, summed).
     *   3. Add the chord segment once at the start of the buffer.
     *   4. Add the click sample once per beat using [clickVelocities] as per-beat gain.
     *      A velocity of 0.0 mutes that beat (no sample is added).
     *   5. Hard-clip the summed mix to Short range.
     *
     * @param key             Musical key driving chord voicing.
     * @param chordType       Voicing preset (see [ChordType]).
     * @param tempo           BPM used to derive the chord segment duration (1 beat) and
     *                        beat positions within the intro loop.
     * @param beatsPerMeasure Cycle length; clicks cycle back to beat 0 every N beats.
     * @param introMeasures   How many measures the loop spans.
     * @param clickType       Which click sound to place on every beat.
     * @param clickVelocities Per-beat gain list; index 0 = downbeat, 1..N = upbeats.
     *                        Beats without an entry use 1.0. Defaults to 1.0 for
     *                        the downbeat and 0.6 for the other [beatsPerMeasure] beats.
     * @return Mixed 16-bit mono PCM sized exactly [introMeasures] × [beatsPerMeasure] beats
     *         at [SAMPLE_RATE] Hz.
     */
    fun generateIntroBuffer(
        key:             MusicalKey,
        chordType:       ChordType,
        tempo:           Float,
        beatsPerMeasure: Int,
        introMeasures:   Int,
        clickType:       ClickType,
        clickVelocities: List<Float> = List(beatsPerMeasure) { if (it == 0) 1.0f else 0.6f }
    ): ShortArray {
        // For example, 120 BPM gives a 500 ms, one-beat chord.
        val segDurationMs = (60_000f / tempo).toInt()
        val chordSeg      = generateChord(key, chordType, segDurationMs)
        return mixChordWithClicks(chordSeg, tempo, beatsPerMeasure, introMeasures, clickType, clickVelocities)
    }

    /**
     * Mixes a pre-generated [chord] segment with click samples placed at every beat.
     */
    fun mixChordWithClicks(
        chord:           ShortArray,
        tempo:           Float,
        beatsPerMeasure: Int,
        introMeasures:   Int,
        clickType:       ClickType,
        clickVelocities: List<Float>,
        /** Pre-generated click buffer. If null, generates internally. */
        clickOverride:   ShortArray? = null
    ): ShortArray {
        val totalBeats     = introMeasures * beatsPerMeasure
        // Samples per beat at the given tempo
        val beatSamples    = (SAMPLE_RATE * 60.0 / tempo).toInt()
        val totalLen       = totalBeats * beatSamples

        // Summing in Int avoids 16-bit wraparound when chord and clicks overlap; clipping happens
        // once at the end.
        val mix = IntArray(totalLen)

        // ── Layer 1: chord (copied once at the start) ─────────────────────────
        // Trim to totalLen
        val copyChord = minOf(chord.size, totalLen)
        for (i in 0 until copyChord) {
            mix[i] += chord[i].toInt()
        }

        // ── Layer 2: clicks (one per beat, loop across all intro measures) ────
        // Use the supplied click, or fall back to generateClick.
        val click = clickOverride ?: generateClick(clickType, volumeScale = 1.0f)
        // Linear fade over the last 882 samples (20 ms) of each beat
        val fadeLen   = 882
        val fadeStart = (beatSamples - fadeLen).coerceAtLeast(0)

        for (beat in 0 until totalBeats) {
            val pos      = beat % beatsPerMeasure          // cycle within measure
            val velocity = clickVelocities.getOrElse(pos) { 1f }
            // Zero or negative velocity mutes the beat. Values above 1 are allowed and rely on the
            // final clip.
            if (velocity <= 0f) continue
            val offset   = beat * beatSamples
            // Capped by the click length, the beat length so a click never spills into the next
            // beat, and the buffer end.
            val end      = minOf(click.size, minOf(beatSamples, totalLen - offset))
            for (i in 0 until end) {
                val env = if (i >= fadeStart) 1.0f - (i - fadeStart).toFloat() / fadeLen else 1.0f
                mix[offset + i] += (click[i] * velocity * env).toInt()
            }
        }

        // ── Clip to Short range ───────────────────────────────────────────────
        return ShortArray(totalLen) { i ->
            mix[i].coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    /**
     * Caps a pre-generated click waveform to one beat duration.
     * Applies the same fade-out as [mixChordWithClicks]: a linear fade over the
     * last 882 samples before the beat end.
     */
    fun capClickToBeat(mono: ShortArray, samplesPerBeat: Int): ShortArray {
        val fadeLen   = 882
        // When a beat is under 882 samples, the fade starts at sample 0 and does not reach zero
        // within the beat.
        val fadeStart = (samplesPerBeat - fadeLen).coerceAtLeast(0)
        val n         = minOf(mono.size, samplesPerBeat)
        return ShortArray(n) { i ->
            val env = if (i >= fadeStart) 1.0f - (i - fadeStart).toFloat() / fadeLen else 1.0f
            (mono[i] * env).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** MIDI number of the key's root in the octave starting at MIDI 60. */
    fun keyToMidi(key: MusicalKey): Int = 60 + key.semitone()
}
