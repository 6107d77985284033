/*
 * Loads backing tracks through the song picker on a real MainActivity. It checks the name, URI,
 * lead silence, duration, waveform and song offset that land in UiState, plus the tempo and key
 * detection runs. Audio is made on the fly as click tracks or sine chords and written to WAV
 * files. TestAudio registers those files so the host decoder returns the PCM. The load helper
 * taps, answers the picker and polls until all three busy flags clear, noting which progress
 * labels appeared.
 */
package com.example.introclickchord

import android.content.Context
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import com.example.introclickchord.audio.ChromaKeyDetector
import com.example.introclickchord.audio.NativeAudioScanner
import com.example.introclickchord.model.MusicalKey
import com.example.introclickchord.model.UiState
import com.example.introclickchord.viewmodel.MainViewModel
import java.io.File
import kotlin.math.PI
import kotlin.math.pow
import kotlin.math.sin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

// Jobs 2-6: a backing track loaded from the app's start, with its tempo and key detection.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LoadSongTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val prompt = "— Tap to load song —"
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]
    private val state: UiState get() = vm.state.value

    /**
     * The tutorial is skipped before every test so its overlay never blocks the header.
     */
    @Before fun skipTutorial() { rule.onNodeWithText("Skip all").performClick() }

    @Test
    fun headerTapLoadsSong_nameSilenceDurationWaveformAndOffset() {
        // Stereo: 1 s of hiss below the -40 dB threshold, then clicks at 120 BPM.
        val pcm = TestAudio.clickTrack(120.0, 10.0, channels = 2, leadSilenceSec = 1.0)
        // Overwrites the first 1 s of interleaved stereo with ±300. That is about −40.8 dBFS (300
        // / 32767), just under the −40 dB silence threshold.
        for (i in 0 until TestAudio.RATE * 2) pcm[i] = if (i % 2 == 0) 300 else -300
        load(song("backing.wav", pcm, 2))

        rule.onNodeWithText("backing.wav").assertExists()
        assertEquals(Uri.fromFile(File(rule.activity.cacheDir, "backing.wav")).toString(), state.songUri)
        assertEquals(1.0f, state.songSilenceSeconds, 0.001f)
        assertEquals(10.0f, state.songDurationSeconds, 0.001f)
        val wave = state.songWaveform!!
        // The first tenth of the bars is the hiss, under 300 / 32767.
        assertTrue(wave.take(wave.size / 10 - 1).all { it < 0.01f } && wave.max() > 0.5f)
        // One 4/4 measure of intro less 1 s at 120 BPM.
        assertEquals(2f, state.songOffsetBeats, 0.01f)
    }

    // The decoder's output format, not the track's, gives the rate and channels: a track that
    // declares 22050 Hz mono decodes to 44100 Hz stereo (HE-AAC). Past two channels, the front
    // pair is kept.
    @Test
    fun decodedRateAndChannelsComeFromTheDecoderOutput_surroundKeepsTheFrontPair() {
        val pcm = TestAudio.clickTrack(120.0, 4.0, channels = 2, leadSilenceSec = 1.0)
        val uri = TestAudio.writeWav(File(rule.activity.cacheDir, "heaac.m4a"), pcm, 2)
        // The track declares 22050 Hz mono but decodes to the stereo PCM, so a right duration
        // shows the decoder's format was used.
        TestAudio.hostDecodes(rule.activity, uri, pcm, 2, trackRate = 22050, trackChannels = 1)
        load(uri)
        assertEquals(4.0f, state.songDurationSeconds, 0.001f)
        assertEquals(1.0f, state.songSilenceSeconds, 0.001f)

        // 5.1: the clicks in the front pair, the other channels hiss under the -40 dB threshold.
        val surround = ShortArray(pcm.size * 3) { if (it % 6 < 2) pcm[it / 6 * 2 + it % 6] else 300 }
        // Closes the detection disclaimer left by the first load.
        rule.onNodeWithText("Got it").performClick()
        // Tapping the loaded song's name opens the picker again.
        load(song("surround.wav", surround, 6)) { rule.onNodeWithText("heaac.m4a").performClick() }
        assertEquals(4.0f, state.songDurationSeconds, 0.001f)
        assertEquals(1.0f, state.songSilenceSeconds, 0.001f)
    }

    @Test
    fun songRowTapWithUndecodableFile_leavesLoadFailed() {
        // 4096 bytes counting up are not audio the decoder can read.
        val file = File(rule.activity.cacheDir, "broken.mp3").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        val label = rule.onNodeWithText("Song").fetchSemanticsNode().boundsInRoot
        load(Uri.fromFile(file)) {
            // A tap 300 px right of the Song label, on the song track, also opens the picker.
            rule.onRoot().performTouchInput { click(Offset(label.right + 300f, label.center.y)) }
        }
        assertEquals("Load failed", state.songName)
        assertNull(state.songUri)
        assertFalse(state.isSongLoading || state.isDetectingTempo)
        rule.onNodeWithText(prompt).assertExists()
    }

    @Test
    fun tempoDetectionSetsTempoAndOffset() {
        val seen = load(song("hundred.wav", TestAudio.clickTrack(100.0, 35.0, leadSilenceSec = 0.5), 1))
        assertTrue(seen.toString(), "Detecting tempo…" in seen)
        assertEquals(100f, state.tempo, 0.5f)
        // The offset is 4 beats less the 0.5 s lead in beats: 4 − 0.5 × 100 / 60 ≈ 3.17.
        assertEquals(4f - 0.5f * state.tempo / 60f, state.songOffsetBeats, 0.01f)
    }

    @Test
    fun tempoConsensusAveragesTheClosestRegionsOrGivesNothing() {
        // Regions centred at 25/50/75 % of 120 s: 15-45 s, 45-75 s, 75-105 s.
        fun regions(vararg bpm: Double): Float {
            // Sections of 45, 30 and 45 s make a 120 s track whose three regions fall one per
            // tempo.
            val pcm = TestAudio.clickTrack(bpm[0], 45.0) + TestAudio.clickTrack(bpm[1], 30.0) + TestAudio.clickTrack(bpm[2], 45.0)
            val uri = TestAudio.writeWav(File(rule.activity.cacheDir, "regions.wav"), pcm, 1)
            // The stated duration of 120000 ms is what the scanner uses to place its regions.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(rule.activity, uri, null), METADATA_KEY_DURATION, "120000")
            return NativeAudioScanner.detectBpmMultiRegion(rule.activity, uri)
        }
        // 100 and 104 are the closest pair, so their mean, 102, is returned and 140 is dropped.
        assertEquals(102f, regions(100.0, 140.0, 104.0), 0.5f)
        // With 90, 120 and 150, no two regions agree, so no tempo is returned and the result is 0.
        assertEquals(0f, regions(90.0, 120.0, 150.0))
    }

    @Test
    fun tagKeySetsKeyAndSkipsAudioKeyDetection() {
        // ID3v2.3 tag with a TKEY frame "8A", then the audio (here an E major progression).
        val frame = "TKEY".toByteArray() + byteArrayOf(0, 0, 0, 3, 0, 0, 0) + "8A".toByteArray()
        val tag = "ID3".toByteArray() + byteArrayOf(3, 0, 0, 0, 0, 0, frame.size.toByte()) + frame
        // The audio is in E major, so a key of A minor can only have come from the tag.
        val pcm = chords(listOf(intArrayOf(40, 64, 68, 71), intArrayOf(45, 64, 69, 73), intArrayOf(47, 63, 66, 71)), 20.0)
        val file = File(rule.activity.cacheDir, "tagged.mp3").apply { writeBytes(tag + ByteArray(1024)) }
        TestAudio.hostDecodes(rule.activity, Uri.fromFile(file), pcm, 1)

        val seen = load(Uri.fromFile(file))
        assertEquals(MusicalKey.fromSemitone(9, isMinor = true), state.key)
        // With a key in the tag, the "Detecting key…" label never appears.
        assertFalse(seen.toString(), "Detecting key…" in seen)
    }

    @Test
    fun audioKeyDetectionSetsKeyAndChordWaveform() {
        // D minor: Dm Gm A Dm, each with its bass note.
        val dMinor = listOf(intArrayOf(38, 62, 65, 69), intArrayOf(43, 62, 67, 70), intArrayOf(45, 61, 64, 69), intArrayOf(38, 62, 65, 69))
        val pcm = chords(dMinor, 40.0)
        // The starting chord waveform must be in place before the load, so that its change can be
        // seen afterwards.
        TestAudio.awaitUntil { vm.playbackManager.pianoSampler.isLoaded }
        Thread.sleep(300)
        TestAudio.awaitUntil { state.chordWaveform != null }
        val before = state.chordWaveform

        val seen = load(song("dminor.wav", pcm, 1))
        assertTrue(seen.toString(), "Detecting key…" in seen)
        // D minor is semitone 2 with the minor flag.
        assertEquals(MusicalKey.fromSemitone(2, isMinor = true), state.key)
        TestAudio.awaitUntil(5_000) { !state.chordWaveform.contentEquals(before) }
        // Tuned to A = 445 Hz, 20 cents sharp, the notes still fall in their own pitch classes.
        assertEquals(MusicalKey.fromSemitone(2, isMinor = true), ChromaKeyDetector.detect(chords(dMinor, 40.0, a4 = 445.0), 1))
    }

    @Test
    fun disclaimerShowsAfterEachDetectionUntilConfirmedWithDontShowAgain() {
        val uri = song("short.wav", TestAudio.clickTrack(120.0, 3.0), 1)
        val prefs = rule.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE)
        load(uri)
        rule.onNodeWithText("About Auto-Detection").assertExists()
        rule.onNodeWithText("Got it").performClick()
        rule.onNodeWithText("About Auto-Detection").assertDoesNotExist()
        // "Got it" alone does not store the choice, so the dialog comes back after the next
        // detection.
        assertFalse(prefs.getBoolean("detection_disclaimer_done", false))

        load(uri) { rule.onNodeWithText("short.wav").performClick() }
        rule.onNodeWithText("Don't show again").performClick()
        rule.onNodeWithText("Got it").performClick()
        // Ticking "Don't show again" before "Got it" stores the choice.
        assertTrue(prefs.getBoolean("detection_disclaimer_done", false))

        load(uri) { rule.onNodeWithText("short.wav").performClick() }
        // Once the choice is stored, no later load shows the dialog.
        rule.onNodeWithText("About Auto-Detection").assertDoesNotExist()
    }

    /**
     * Writes the WAV and registers it with the host decoder, so the load decodes exactly this PCM.
     */
    private fun song(name: String, pcm: ShortArray, channels: Int): Uri =
        TestAudio.writeWav(File(rule.activity.cacheDir, name), pcm, channels)
            .also { TestAudio.hostDecodes(rule.activity, it, pcm, channels) }

    /** Taps, answers the picker with [uri] and waits for the load and its detections to end;
     *  returns the header's progress labels seen meanwhile. */
    private fun load(uri: Uri, tap: () -> Unit = { rule.onNodeWithText(prompt).performClick() }): Set<String> {
        // The caller's tap must open the picker before TestAudio answers it with the Uri.
        tap()
        TestAudio.answerPicker(rule.activity, uri)
        val seen = mutableSetOf<String>()
        TestAudio.awaitUntil {
            // Each poll records which progress labels are on screen at that moment, so brief
            // stages are caught too.
            listOf("Decoding…", "Detecting tempo…", "Detecting key…")
                .filterTo(seen) { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
            // Polling stops only when decoding and both detections have ended.
            !state.isSongLoading && !state.isDetectingTempo && !state.isDetectingKey
        }
        rule.waitForIdle()
        return seen
    }

    /** Sine chords (MIDI notes, tuned to [a4] Hz), [seconds] long, each chord held 2 s in turn. */
    private fun chords(prog: List<IntArray>, seconds: Double, a4: Double = 440.0): ShortArray = ShortArray((seconds * TestAudio.RATE).toInt()) { i ->
        val t = i.toDouble() / TestAudio.RATE
        // Each chord lasts 2 s in turn and the progression repeats: at t = 5 s the index is 2 %
        // size.
        val notes = prog[(t / 2).toInt() % prog.size]
        (notes.sumOf { sin(2 * PI * a4 * 2.0.pow((it - 69) / 12.0) * t) } / notes.size * 12000).toInt().toShort()
    }
}
