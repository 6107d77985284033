package com.example.introclickchord.audio

import android.util.Log
import com.example.introclickchord.model.MusicalKey
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log2
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

object ChromaKeyDetector {

    private const val FFT_SIZE = 262144               // 64s window, ~0.016 Hz resolution
    private const val TARGET_RATE = 4096              // 44100 / 10.7666 — smooth downsample
    private val PC_NAMES = arrayOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")

    // Krumhansl-Schmuckler profiles
    private val MAJOR = doubleArrayOf(6.35, 2.23, 3.48, 2.33, 4.38, 4.09, 2.52, 5.19, 2.39, 3.66, 2.29, 2.88)
    private val MINOR = doubleArrayOf(6.33, 2.68, 3.52, 5.38, 2.60, 3.53, 2.54, 4.75, 3.98, 2.69, 3.34, 3.17)

    /** Runs one small FFT to warm up the code path. */
    fun warmup() {
        // 4096 is a power of two, as fft requires.
        fft(DoubleArray(TARGET_RATE), DoubleArray(TARGET_RATE))
        Log.d("ChromaKey", "warmup done")
    }

    /**
     * @param silenceSeconds  seconds of leading silence; the first-bass-note scan starts after it
     */
    fun detect(samples: ShortArray, channelCount: Int, silenceSeconds: Float = 0f): MusicalKey? {
        // 44100 / 4096 ≈ 10.77, which rounds to a factor of 11.
        val mono = decimateMono(samples, channelCount, (44100.0 / TARGET_RATE).roundToInt().coerceAtLeast(1))
            // That gives 44100 / 11 ≈ 4009 Hz, so the result is stretched to TARGET_RATE, the rate
            // that every bin frequency below is worked out at.
            .let { AudioDecoder.resample(it, 1, 44100 / 11, TARGET_RATE) }

        // Leading silence, in decimated samples
        val skip = (silenceSeconds * TARGET_RATE).toInt().coerceIn(0, mono.size)

        Log.d("ChromaKey", "detect: mono=${mono.size} samples (${mono.size / TARGET_RATE}s), silence=${skip / TARGET_RATE}s")

        if (mono.size < TARGET_RATE) {
            Log.d("ChromaKey", "detect: too short, skipping")
            return null
        }

        // Cap analysis to the first 60s, or half the track if shorter
        val length = minOf(TARGET_RATE * 60, mono.size / 2).coerceAtLeast(1024)

        // ── 1. Full-spectrum chromagram (score) ───────────────────────────────
        val fullChroma = DoubleArray(12)
        accumChroma(fullChroma, mono, 0, length)
        Log.d("ChromaKey", "accumChroma done, ranking keys")

        Log.d("ChromaKey", "chroma: ${PC_NAMES.indices.joinToString(" ") { i -> "${PC_NAMES[i]}=${String.format("%.1f", fullChroma[i])}" }}")

        val ranked = rankKeys(fullChroma)
        Log.d("ChromaKey", "top scores: ${ranked.take(4).joinToString(" ") { "${it.first.display}=${String.format("%.3f", it.second)}" }}")

        // The 0.5 and 0.3 thresholds are Pearson correlations in [-1, 1].
        if (ranked.isEmpty() || ranked[0].second < 0.5) {
            // Full spectrum couldn't find a dominant key — try bass-only
            Log.d("ChromaKey", "top score below threshold, retrying with gated bass chroma (<150 Hz, kick-filtered)")

            val bassChroma = DoubleArray(12)
            accumBassChromaGated(bassChroma, mono, 0, length)
            val bassRanked = rankKeys(bassChroma)

            Log.d("ChromaKey", "bass-LPF chroma: ${PC_NAMES.indices.joinToString(" ") { i -> "${PC_NAMES[i]}=${String.format("%.1f", bassChroma[i])}" }}")
            Log.d("ChromaKey", "bass-LPF top scores: ${bassRanked.take(4).joinToString(" ") { "${it.first.display}=${String.format("%.3f", it.second)}" }}")

            if (bassRanked.isNotEmpty() && bassRanked[0].second >= 0.3) {
                return continueDetect(bassRanked, bassChroma, mono, skip)
            }
            Log.d("ChromaKey", "bass-LPF also below threshold, no result")
            return null
        }

        return continueDetect(ranked, fullChroma, mono, skip)
    }

    private fun continueDetect(
        ranked: List<Pair<MusicalKey, Double>>,
        chroma: DoubleArray,
        mono: ShortArray,
        skip: Int,
    ): MusicalKey {
        // ── 2. Expand top-2 with relatives ───────────────────────────────────
        val candidates = mutableListOf<MusicalKey>()
        for ((key, score) in ranked.take(2)) {
            candidates.add(key)
            candidates.add(relativeOf(key))
            Log.d("ChromaKey", "chromagram: ${key.display}=${String.format("%.3f", score)}")
        }
        // Pool order is ranked[0], its relative, ranked[1], its relative, with repeats dropped, so
        // top2 is always a major/minor relative pair. Rest is empty when ranked[1] is the relative
        // of ranked[0].
        val pool = candidates.distinctBy { it.semitone() * 2 + if (it.isMinor) 1 else 0 }

        // ── 3. Scale coverage of candidates ───────────────────────────────────
        val top2 = pool.take(2)
        val rest = pool.drop(2)
        // A key and its relative share one diatonic set, so the coverage of top2[0] also stands
        // for top2[1], and rest[0] stands for its relative.
        val topCoverage  = scaleCoverage(chroma, top2[0])
        val restCoverage = if (rest.isNotEmpty()) scaleCoverage(chroma, rest[0]) else 0.0

        Log.d("ChromaKey", "coverage: ${top2.joinToString("/") { it.display }}=${String.format("%.3f", topCoverage)}${if (rest.isNotEmpty()) "  ${rest.joinToString("/") { it.display }}=${String.format("%.3f", restCoverage)}" else ""}")

        // First bass note that holds after the leading silence
        val firstSustainedBass = findFirstSustainedBassNote(mono, skip)

        val coverageWinnerGroup = if (rest.isNotEmpty() && Math.abs(topCoverage - restCoverage) >= 0.02) {
            val group = if (restCoverage > topCoverage) rest else top2
            Log.d("ChromaKey", "coverage group winner: ${group.joinToString("/") { it.display }}")
            group
        } else {
            pool // near-tie — let bass root break it
        }
        // The coverage group is a relative pair that coverage alone cannot split, so the bass root
        // chooses between the pair or the whole pool.
        return breakTieByBassRoot(mono, coverageWinnerGroup, firstSustainedBass)
    }

    // ── Bass root tiebreaker ────────────────────────────────────────────────────

    /**
     * When coverage candidates are close, step through the song in 10s windows
     * (from 10s up to 60s) and score each candidate by the gated bass chroma of its
     * root. The first window with a clear winner decides; otherwise the first
     * candidate is kept.
     */
    private fun breakTieByBassRoot(
        mono: ShortArray,
        candidates: List<MusicalKey>,
        firstBassNote: Int? = null,  // if set, applies 1.35x weight to the note that carries bass first
    ): MusicalKey {
        val windowSamples = TARGET_RATE * 10   // 10s
        val maxSamples = minOf(TARGET_RATE * 60, mono.size)
        var offset = windowSamples              // skip first 10s

        // Windows cover 10–20s through 50–60s. A track under 20s runs no window and keeps
        // candidates[0].
        while (offset + windowSamples <= maxSamples) {
            val win = DoubleArray(12)
            accumBassChromaGated(win, mono, offset, windowSamples)

            // The weight is 1.35 only when the candidate's root is the first sustained bass note.
            fun wscore(k: MusicalKey): Double = win[k.semitone()] * (
                if (firstBassNote != null && k.semitone() == firstBassNote) 1.35 else 1.0
            )

            val scored = candidates.map { it to wscore(it) }
            // Candidates is never empty because the pool holds at least the top key and its
            // relative.
            val winner = scored.maxByOrNull { it.second }!!
            val runnerUp = scored.filter { it.first != winner.first }.maxByOrNull { it.second }
            val total = scored.sumOf { it.second }
            // "Absent" means the window has almost no bass energy overall (total < 1.0), or the
            // winner holds under 20% of it.
            val winnerAbsent = total < 1.0 || winner.second < total * 0.2
            // The margin is relative to the winner. For example, 10 vs 7 gives 0.30, which passes
            // the 0.20 bar.
            val margin = if (winner.second > 0 && runnerUp != null) (winner.second - runnerUp.second) / winner.second else 0.0

            val sec = offset / TARGET_RATE
            Log.d("ChromaKey", "bass tie w=${sec}s: ${scored.joinToString(" ") { "${it.first.display}=${String.format("%.1f", it.second)}" }} margin=${String.format("%.1f", margin*100)}% absent=${winnerAbsent}")

            // Require decisive win AND winner must be heard at all
            if (!winnerAbsent && margin >= 0.20) {
                Log.d("ChromaKey", "bass winner: ${winner.first.display}")
                return winner.first
            }
            offset += windowSamples
        }

        Log.d("ChromaKey", "bass tie: no clear winner, keeping ${candidates[0].display}")
        return candidates[0]
    }

    // ── Coverage helpers ──────────────────────────────────────────────────────

    private fun relativeOf(key: MusicalKey): MusicalKey {
        // Minor to relative major is +3 (A minor → C). Major to relative minor is +9 (C → A
        // minor).
        val shift = if (key.isMinor) 3 else 9
        val relSemitone = (key.semitone() + shift) % 12
        return MusicalKey.fromSemitone(relSemitone, !key.isMinor)
    }

    /** Fraction of chroma energy that falls on the diatonic scale of [key]. Returns value in [0,1]. */
    private fun scaleCoverage(chroma: DoubleArray, key: MusicalKey): Double {
        val scaleSet = scaleOf(key)
        var inScale = 0.0
        for (i in chroma.indices) {
            if (i in scaleSet) inScale += chroma[i]
        }
        val total = chroma.sum()
        return if (total < 1e-10) 0.0 else inScale / total
    }

    /** Diatonic pitch-class set for [key] — 7 notes (natural minor for minor keys). */
    private fun scaleOf(key: MusicalKey): Set<Int> {
        val root = key.semitone()
        val isMinor = key.isMinor
        val scaleIntervals = if (isMinor) intArrayOf(0, 2, 3, 5, 7, 8, 10) else intArrayOf(0, 2, 4, 5, 7, 9, 11)
        return scaleIntervals.map { (root + it) % 12 }.toSet()
    }

    // Average all channels to mono and downsample by averaging `factor` frames.
    private fun decimateMono(samples: ShortArray, channels: Int, factor: Int): ShortArray {
        // Integer division drops trailing partial frames, so every frame index read below stays in
        // range.
        val outLen = samples.size / channels / factor
        return ShortArray(outLen) { out ->
            var sum = 0L
            for (step in 0 until factor) {
                val frame = out * factor + step
                var frameSum = 0
                for (ch in 0 until channels) frameSum += samples[frame * channels + ch]
                // Integer division truncates toward zero before the frames are summed.
                sum += frameSum / channels
            }
            (sum / factor).coerceIn(Short.MIN_VALUE.toLong(), Short.MAX_VALUE.toLong()).toShort()
        }
    }

    // ── Bass note scanner ──────────────────────────────────────────────────────

    /**
     * Scan forward from `skip` (at most 20s) using 1024-sample FFT frames in the low register.
     * Returns the pitch class (0=C … 11=B) of the FIRST bass note that is dominant
     * (more than 35% of bass energy) in 3 counted frames in a row, or null if none found.
     *
     * Frames with a half-wave spectral flux onset in the bass bins
     *   sum(max(0, mag[b] - prev[b]) for bass bins) > 0.5 * sum(prev bass bins)
     * are skipped, so kicks and note attacks don't count.
     */
    private fun findFirstSustainedBassNote(mono: ShortArray, skip: Int): Int? {
        val frameSize = 1024
        val fftN      = 1024
        // Bins 6..37 cover 24..148 Hz. Bin 6 (24 Hz) is dropped later by the 27.5 Hz floor.
        val binHz     = TARGET_RATE.toDouble() / fftN          // 4 Hz/bin
        val loBin     = (24.0 / binHz).toInt().coerceAtLeast(1)   // 6
        val hiBin     = (150.0 / binHz).toInt().coerceAtMost(fftN / 2)  // 37

        var lastBass   = -1
        var bassRun    = 0
        // The zeroed first prevMag gives prevBass = 0, so the first frame is never an onset.
        var prevMag    = DoubleArray(fftN / 2 + 1)

        // The scan window is 20s of decimated samples, clamped to the end of the track.
        val end = minOf(skip + TARGET_RATE * 20, mono.size)   // scan first 20s after trim
        var offset = skip

        while (offset + frameSize <= end) {

            // ── Hann-windowed FFT ─────────────────────────────────────────────
            val re = DoubleArray(fftN)
            val im = DoubleArray(fftN)
            for (i in 0 until frameSize) {
                val w = 0.5 * (1.0 - cos(2 * PI * i / (frameSize - 1)))
                re[i] = mono[offset + i] / 32768.0 * w
            }
            fft(re, im)

            // ── Magnitude spectrum + half-wave flux ───────────────────────────
            val mag = DoubleArray(fftN / 2 + 1) { bin -> sqrt(re[bin]*re[bin] + im[bin]*im[bin]) }
            var flux = 0.0; var prevBass = 0.0
            for (bin in loBin..hiBin) {
                flux     += maxOf(0.0, mag[bin] - prevMag[bin])
                prevBass += prevMag[bin]
            }
            // prevMag advances on onset frames too, so flux always compares adjacent frames.
            prevMag = mag

            // Only frames without an onset are used to identify the note
            val isOnset = prevBass > 1e-10 && flux > prevBass * 0.5
            if (!isOnset) {
                // ── Bass chroma for this window for note identification ───────
                val bassEnergy = DoubleArray(12)
                for (bin in loBin..hiBin) {
                    val freq = bin * TARGET_RATE.toDouble() / fftN
                    if (freq < 27.5) continue
                    val pc = ((12.0 * log2(freq / 440.0) + 69.0).roundToInt() % 12 + 12) % 12
                    bassEnergy[pc] += mag[bin]
                }
                val bassTotal = bassEnergy.sum()
                val topIdx    = bassEnergy.indices.maxByOrNull { bassEnergy[it] }!!
                val sec       = offset / TARGET_RATE

                // Onset frames neither extend nor reset the run. Only a frame with no pitch class
                // above 35% resets it.
                if (bassTotal > 0.01 && bassEnergy[topIdx] > 0.35 * bassTotal) {
                    Log.d("ChromaKey", "bass scan @${sec}s: ${PC_NAMES[topIdx]} ${String.format("%.0f", bassEnergy[topIdx]/bassTotal*100)}% run=$bassRun")
                    if (topIdx == lastBass) {
                        // Three frames of 1024 samples at 4096 Hz take at least 0.75s.
                        if (++bassRun >= 3) {
                            Log.d("ChromaKey", "first sustained bass: ${PC_NAMES[topIdx]} ($bassRun frames, at ${sec}s)")
                            return topIdx
                        }
                    } else { lastBass = topIdx; bassRun = 1 }
                } else if (bassTotal > 0.01) {
                    Log.d("ChromaKey", "bass scan @${sec}s: ${PC_NAMES[topIdx]} ${String.format("%.0f", bassEnergy[topIdx]/bassTotal*100)}% (below threshold, reset)")
                    lastBass = -1; bassRun = 0
                }
            }

            offset += frameSize
        }
        Log.d("ChromaKey", "first sustained bass: none found in first 20s of content")
        return null
    }

    // ── Bass chromagram ───────────────────────────────────────────────────────

    // Bass chroma (up to ~150 Hz) from frames without a bass onset, so kicks are left out
    private fun accumBassChromaGated(chroma: DoubleArray, mono: ShortArray, start: Int, length: Int) {
        // When start ≥ mono.size, actual is ≤ 0 and no frame is read.
        val actual = length.coerceAtMost(mono.size - start)
        val frameSize = 1024
        val fftN      = 1024
        val binHz     = TARGET_RATE.toDouble() / fftN
        val loBin     = (24.0 / binHz).toInt().coerceAtLeast(1)   // 6
        val hiBin     = (150.0 / binHz).toInt().coerceAtMost(fftN / 2)  // 37

        var prevMag   = DoubleArray(fftN / 2 + 1)
        var fedFrames = 0
        var totalFrames = 0

        var offset = 0
        while (offset + frameSize <= actual) {
            val re = DoubleArray(fftN)
            val im = DoubleArray(fftN)
            for (i in 0 until frameSize) {
                val w = 0.5 * (1.0 - cos(2 * PI * i / (frameSize - 1)))
                re[i] = mono[start + offset + i] / 32768.0 * w
            }
            fft(re, im)
            val mag = DoubleArray(fftN / 2 + 1) { bin -> sqrt(re[bin]*re[bin] + im[bin]*im[bin]) }

            // Skip frames with a bass onset (kick drums, attacks)
            var flux = 0.0; var prevBass = 0.0
            for (bin in loBin..hiBin) {
                flux     += maxOf(0.0, mag[bin] - prevMag[bin])
                prevBass += prevMag[bin]
            }
            prevMag = mag
            totalFrames++
            if (!(prevBass > 1e-10 && flux > prevBass * 0.5)) {
                for (bin in loBin..hiBin) {
                    val freq = bin * TARGET_RATE.toDouble() / fftN
                    if (freq < 27.5) continue
                    val pc = ((12.0 * log2(freq / 440.0) + 69.0).roundToInt() % 12 + 12) % 12
                    chroma[pc] += mag[bin]
                }
                fedFrames++
            }
            offset += frameSize
        }
        Log.d("ChromaKey", "bass gating: $fedFrames/$totalFrames frames passed")
    }

    // ── Full-spectrum chromagram ──────────────────────────────────────────────

    private fun accumChroma(chroma: DoubleArray, mono: ShortArray, start: Int, length: Int, freqCap: Double = 2093.0) {
        val actual = length.coerceAtMost(mono.size - start)
        var rmsSum = 0.0
        for (i in 0 until actual) { val s = mono[start + i] / 32768.0; rmsSum += s * s }
        val rms = sqrt(rmsSum / actual)
        // A near-silent track leaves chroma all zero, so rankKeys returns an empty list and detect
        // falls back to the bass pass.
        if (rms < 0.005) return

        // Bit reversal in fft needs a power-of-two length. A full 60s (245760 samples) pads with
        // zeros to 262144, giving 4096/262144 ≈ 0.016 Hz per bin.
        var n = 1; while (n < actual && n < FFT_SIZE) n = n shl 1
        val re = DoubleArray(n); val im = DoubleArray(n)

        for (i in 0 until actual) {
            // The Hann window spans only the real samples, not the zero padding.
            val w = 0.5 * (1.0 - cos(2 * PI * i / (actual - 1)))
            re[i] = mono[start + i] / 32768.0 * w
        }

        fft(re, im)

        val half = n / 2
        for (bin in 1..half) {
            val freq = bin * TARGET_RATE.toDouble() / n
            // 27.5 Hz is A0 and the default cap of 2093 Hz is C7.
            if (freq < 27.5 || freq > freqCap) continue
            // This is the MIDI note number, with 69 = A440. The +12 keeps the remainder
            // non-negative. For example, 110 Hz gives 12·log2(0.25)+69 = 45, and 45 % 12 = 9,
            // which is A.
            val pc = ((12.0 * log2(freq / 440.0) + 69.0).roundToInt() % 12 + 12) % 12
            // Scaling by rms lets a louder track pass the total ≥ 1.0 check in rankKeys more
            // easily.
            chroma[pc] += sqrt(re[bin] * re[bin] + im[bin] * im[bin]) * rms
        }
    }

    private fun rankKeys(chroma: DoubleArray): List<Pair<MusicalKey, Double>> {
        val total = chroma.sum()
        // A weak or empty chroma yields an empty list, which detect treats as no result.
        if (total < 1.0) return emptyList()
        val results = mutableListOf<Pair<MusicalKey, Double>>()
        for (root in 0..11) {
            results.add(MusicalKey.fromSemitone(root, false) to pearson(chroma, rotated(MAJOR, root)))
            results.add(MusicalKey.fromSemitone(root, true)  to pearson(chroma, rotated(MINOR, root)))
        }
        return results.sortedByDescending { it.second }
    }

    private fun rotated(profile: DoubleArray, root: Int) =
        DoubleArray(12) { i -> profile[((i - root) + 12) % 12] }

    private fun pearson(x: DoubleArray, y: DoubleArray): Double {
        val mx = x.average(); val my = y.average()
        var num = 0.0; var dx = 0.0; var dy = 0.0
        for (i in x.indices) {
            val ex = x[i] - mx; val ey = y[i] - my
            num += ex * ey; dx += ex * ex; dy += ey * ey
        }
        val denom = sqrt(dx * dy)
        // A flat chroma has zero variance and scores 0.
        return if (denom < 1e-10) 0.0 else num / denom
    }

    // Iterative in-place Cooley-Tukey FFT
    private fun fft(re: DoubleArray, im: DoubleArray) {
        val n = re.size
        var j = 0
        // This is the bit-reversal permutation. It assumes n is a power of two, as every caller
        // passes.
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) { j = j xor bit; bit = bit shr 1 }
            j = j xor bit
            if (i < j) {
                re[i] = re[j].also { re[j] = re[i] }
                im[i] = im[j].also { im[j] = im[i] }
            }
        }
        var len = 2
        while (len <= n) {
            val half = len / 2
            // The negative angle gives the forward transform. The output is unnormalized.
            val angle = -2.0 * PI / len
            val wRe = cos(angle); val wIm = sin(angle)
            var i = 0
            while (i < n) {
                var curRe = 1.0; var curIm = 0.0
                for (k in 0 until half) {
                    val ei = i + k; val oi = ei + half
                    val tRe = curRe * re[oi] - curIm * im[oi]
                    val tIm = curRe * im[oi] + curIm * re[oi]
                    re[oi] = re[ei] - tRe; im[oi] = im[ei] - tIm
                    re[ei] += tRe;         im[ei] += tIm
                    val nx = curRe * wRe - curIm * wIm
                    curIm  = curRe * wIm + curIm * wRe
                    curRe  = nx
                }
                i += len
            }
            len = len shl 1
        }
    }
}
