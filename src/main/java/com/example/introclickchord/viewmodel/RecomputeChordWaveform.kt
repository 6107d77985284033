/*
 * Renders a chord for a key and chord type, reduces it to 300 peak values between 0 and 1, and
 * stores them as chordWaveform in the view model's state; if anything throws, the error is logged
 * and the previous waveform stays.
 */
package com.example.introclickchord.viewmodel

import android.util.Log

import com.example.introclickchord.audio.SynthEngine
import com.example.introclickchord.model.ChordType
import com.example.introclickchord.model.MusicalKey

import kotlinx.coroutines.flow.update

suspend fun recomputeChordWaveform(key: MusicalKey, model: MainViewModel, chordType: ChordType) {
    try {
        Log.d("ICC", "recomputeChord: key=${key.display} semitone=${key.semitone()}")
        // Uses the piano sampler once it has loaded, otherwise the synth engine.
        val wav = if (model.playbackManager.pianoSampler.isLoaded) model.playbackManager.pianoSampler.generateChord(key, chordType, 500)
            else SynthEngine.generateChord(key, chordType, 500)
        val bucketCount = 300
        // Integer division: 1000 samples give step 3, so the last 100 samples are skipped; with
        // fewer than 300 samples, step is 1 and the buckets past the end stay 0.
        val step = (wav.size / bucketCount).coerceAtLeast(1)
        val bucketPeaks = FloatArray(bucketCount)
        for (i in 0 until bucketCount) {
            val start = i * step
            val end = minOf(start + step, wav.size)
            var pk = 0
            for (j in start until end) { val a = kotlin.math.abs(wav[j].toInt()); if (a > pk) pk = a }
            // Dividing by 32767 scales 16-bit peaks to about 0..1.
            bucketPeaks[i] = pk / 32767f
        }
        model._state.update { it.copy(chordWaveform = bucketPeaks) }
        Log.d("ICC", "recomputeChord: done")
    } catch (e: Exception) {
        Log.e("ICC", "recomputeChord CRASHED: ${e::class.simpleName}: ${e.message}", e)
    }
}
