/*
 * Checks that the piano and click samplers finish loading their bundled assets after start, by
 * waiting on their load flags and reading their log lines. It then checks that the chord waveform
 * shown in the UI and the chord and click previews use the sampler output. Each sampler result is
 * compared with SynthEngine's output for the same input, so the test also proves the two differ.
 * AudioTrack writes are captured with TestAudio.recordTrackWrites.
 */
package com.example.introclickchord

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import com.example.introclickchord.audio.SynthEngine
import com.example.introclickchord.viewmodel.MainViewModel
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

// Job 18: the piano and click samplers load the bundled assets at start, and the chord and click
// sounds come from them instead of SynthEngine.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class SamplerTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun samplersLoadEveryNoteAndClickAtStart_andChordAndClickSoundsComeFromThem() {
        rule.onNodeWithText("Skip all").performClick()
        val vm = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        // Both samplers belong to the view model's playbackManager, so these are the same
        // instances the app plays from.
        val piano = vm.playbackManager.pianoSampler
        val clicks = vm.playbackManager.clickSampler
        // Loading runs in the background, and the main looper is kept moving until both samplers
        // report loaded.
        TestAudio.awaitUntil { piano.isLoaded && clicks.isLoaded() }
        // As many regions as the files hold: 72 notes (MIDI 24..95) and the 4 built-in clicks.
        val logs = ShadowLog.getLogs().map { it.tag to it.msg }
        assertTrue(("PianoSampler" to "Loaded 72/72 notes from WAV") in logs)
        assertTrue(("ClickSampler" to "Loaded 4/4 clicks") in logs)

        // The chord waveform is recomputed from the piano once it has loaded.
        val state = vm.state.value
        // If the sampled chord's peaks matched the synthesized chord's, the waveform check below
        // could not tell the two apart.
        val pianoPeaks = peaks(piano.generateChord(state.key, state.chordType, 500))
        assertFalse(pianoPeaks.contentEquals(peaks(SynthEngine.generateChord(state.key, state.chordType, 500))))
        // The view model recomputes the chord lane asynchronously, so the test waits up to 5 s for
        // it to switch to the piano peaks.
        TestAudio.awaitUntil(5_000) { vm.state.value.chordWaveform.contentEquals(pianoPeaks) }

        // The chord and click previews (the track labels) play the samples.
        val writes = TestAudio.recordTrackWrites()
        rule.onNodeWithText("Chord").performClick()
        TestAudio.awaitUntil(5_000) { writes.size == 1 }
        // The chord preview is a single AudioTrack write of the sampled chord at 3000, copied to
        // both channels.
        assertArrayEquals(TestAudio.stereo(piano.generateChord(state.key, state.chordType, 3000)), writes[0])
        rule.onNodeWithText("Click").performClick()
        TestAudio.awaitUntil(5_000) { writes.size == 2 }
        // Frames in one beat at the current tempo. The click preview is capped to that length.
        val beat = (44100 * 60.0 / state.tempo).toInt()
        val hihat = SynthEngine.capClickToBeat(clicks.getMonoBuffer(state.clickType)!!, beat)
        // The hi-hat sample differs from the synthesized click, so matching the preview below
        // proves the sample was played.
        assertFalse(hihat.contentEquals(SynthEngine.capClickToBeat(SynthEngine.generateClick(state.clickType), beat)))
        assertArrayEquals(TestAudio.stereo(hihat), writes[1])
    }

    // The chord lane's 300 peaks, as the view model draws them.
    private fun peaks(pcm: ShortArray): FloatArray {
        // Splits the samples into 300 buckets of size / 300, with at least 1 per bucket, and takes
        // each bucket's largest absolute value scaled by 1/32767. Samples after 300 full buckets
        // are left out. Buckets past the end are 0. For example, 22050 samples give a step of 73,
        // and the buckets cover samples 0..21899.
        val step = (pcm.size / 300).coerceAtLeast(1)
        return FloatArray(300) { i ->
            (i * step until minOf(i * step + step, pcm.size)).maxOfOrNull { kotlin.math.abs(pcm[it].toInt()) / 32767f } ?: 0f
        }
    }
}
