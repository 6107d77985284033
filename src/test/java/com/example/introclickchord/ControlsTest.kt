/*
 * Drives the main screen of a real MainActivity under Robolectric through the Compose test rule.
 * It taps, swipes and drags the controls, then checks the MainViewModel state and the PCM chunks
 * that TestAudio records from the audio track writes. Native graphics mode lets the screen be
 * drawn into a Bitmap for the tutorial's pixel checks. The fixed screen qualifiers keep the dp and
 * pixel offsets stable: 411 dp at xhdpi is 822 px wide. Each test except the tutorial test starts
 * by pressing "Skip all".
 */
package com.example.introclickchord

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.ViewConfiguration
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions.SetProgress
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.lifecycle.ViewModelProvider
import com.example.introclickchord.audio.SynthEngine
import com.example.introclickchord.model.ChordType
import com.example.introclickchord.model.ClickType
import com.example.introclickchord.model.MusicalKey
import com.example.introclickchord.model.TimeSignature
import com.example.introclickchord.ui.TUTORIAL_STEPS
import com.example.introclickchord.viewmodel.MainViewModel
import java.time.Duration
import kotlin.math.abs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// Jobs 7-10, 12, 13 and the tutorial of job 1: the main screen's controls, from the app's start.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class ControlsTest {
    /**
     * Launches MainActivity before each test, and every node lookup below goes through this rule.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Each read asks the activity's ViewModelProvider again, so it always returns the ViewModel
     * the screen uses. state reads the flow's current value on each access, so it reflects the
     * latest update.
     */
    private val vm get() = ViewModelProvider(rule.activity)[MainViewModel::class.java]
    private val state get() = vm.state.value
    private val dp get() = rule.activity.resources.displayMetrics.density
    private lateinit var written: MutableList<ShortArray>

    @Before fun listen() { written = TestAudio.recordTrackWrites() } // Robolectric resets the listeners

    @Test
    fun keyStepsAndMajorMinorRecomputeWaveformAndPreviewTheChord() {
        skipTutorial()
        // The chord waveform and its preview both need the piano samples, so nothing is tapped
        // until they are loaded.
        TestAudio.awaitUntil { vm.playbackManager.pianoSampler.isLoaded && state.chordWaveform != null }
        // Steps the key from C up to C#, down to C and down to B, then toggles B major to G#m, its
        // relative minor. After each step the shown key, a new waveform and a new preview are
        // checked.
        for ((button, key) in listOf("▶" to "C#", "◀" to "C", "◀" to "B", "Major / minor" to "G#m")) {
            val before = state.chordWaveform
            rule.onNodeWithText(button).performClick()
            rule.onNodeWithText(key).assertExists()
            // contentEquals on the nullable arrays treats a first null-to-array change as a change
            // too.
            TestAudio.awaitUntil(10_000) { !state.chordWaveform.contentEquals(before) }
            // The preview must match, sample for sample, a chord freshly generated for the new key
            // and the current chord type.
            awaitPreview(vm.playbackManager.pianoSampler.generateChord(state.key, state.chordType, 3000))
        }
    }

    @Test
    fun tempoPanelSetsTapsDoublesAndPicksMetreAndIntro() {
        skipTutorial()
        // 119 doubled would pass 220, so it halves; 59.5 doubles back.
        for ((button, shown) in listOf("+" to "121", "−" to "120", "−" to "119", "×2 / ÷2" to "59.5", "×2 / ÷2" to "119")) {
            rule.onNodeWithText(button).performClick()
            rule.onNodeWithText("$shown BPM").assertExists()
        }
        // Two taps 1000 ms apart on the main looper's clock imply a 1 s beat, which is 60 BPM; the
        // 1.5 BPM margin allows for timing slack.
        rule.onNodeWithText("119 BPM").performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        rule.onNodeWithText("119 BPM").performClick()
        assertEquals(60f, state.tempo, 1.5f)

        // In 3/4 the first beat keeps full velocity and the other two drop to 0.6.
        rule.onNodeWithText("3/4").performClick()
        assertEquals(listOf(1f, 0.6f, 0.6f), state.clickVelocities)
        // An intro of 2 measures of 3 beats gives a song offset of 6 beats when no song is loaded.
        rule.onNodeWithText("2").performClick()
        assertEquals(6f, state.songOffsetBeats)
        // Switching to 6/8 keeps the 2 intro measures and counts 6 beats each, so the offset
        // becomes 12 beats and there are 6 velocities.
        rule.onNodeWithText("6/8").performClick()
        assertEquals(listOf(TimeSignature.SIX_EIGHT, 2, 12f, 6),
            listOf(state.timeSignature, state.introMeasures, state.songOffsetBeats, state.clickVelocities.size))
    }

    @Test
    fun offsetButtonsDragAndZoomMoveTheSong() {
        skipTutorial()
        // The offset buttons stay disabled until a song is loaded.
        rule.onNodeWithText("«").assertIsNotEnabled()
        loadSong()
        rule.onNodeWithText("«").assertIsEnabled()
        val start = state.songOffsetBeats
        // Beats in 10 ms: at 120 BPM that is 120 × 10 / 60000 = 0.02.
        val tenth = state.tempo * 10f / 60000f
        // « and » move the song by one beat and ‹ and › by 10 ms. The four steps in this order
        // come back to the start.
        for ((button, expected) in listOf("«" to start - 1, "›" to start - 1 + tenth, "»" to start + tenth, "‹" to start)) {
            rule.onNodeWithText(button).performClick()
            assertEquals(button, expected, state.songOffsetBeats, 1e-4f)
        }
        val y = bounds("Song").center.y
        val right = rule.onRoot().fetchSemanticsNode().boundsInRoot.right
        fun drag(): Float { // 200 px leftwards on the song track, from near its right end
            val before = state.songOffsetBeats
            rule.onRoot().performTouchInput { swipe(Offset(right - 20f, y), Offset(right - 220f, y), 300) }
            rule.waitForIdle()
            // A leftward drag lowers the offset, so the result is positive.
            return before - state.songOffsetBeats
        }
        // The zoom buttons sit at the right end of the Chord track.
        fun zoom(dpFromRight: Float) = rule.onRoot().performTouchInput { click(Offset(right - dpFromRight * dp, bounds("Chord").center.y)) }
        // At zoom 1 the 4 intro beats take half the track area (right of the 68 dp labels); a
        // drag counts from where it passes the touch slop.
        val moved = drag()
        val slop = ViewConfiguration.get(rule.activity).scaledTouchSlop
        // Pixels per beat are (822 − 136) / 8 = 85.75 at zoom 1, so the 200 px swipe less the
        // touch slop, divided by that, gives the beats moved.
        assertEquals((200f - slop) / ((right - 68 * dp) / 8f), moved, 0.01f)
        // The + button makes a beat 1.5 times wider, so the same swipe moves the song 1/1.5 as
        // far.
        zoom(29f) // +
        assertEquals(moved / 1.5f, drag(), 0.01f)
        // The − button returns to zoom 1, so a drag moves the same distance as the first one.
        zoom(67f) // −
        assertEquals(moved, drag(), 0.01f)
    }

    @Test
    fun typeBarAndTrackLabelsPickAndPreviewSounds() {
        skipTutorial()
        val pm = vm.playbackManager
        // Both expected sounds are built from the samplers, so they must finish loading before
        // anything is tapped.
        TestAudio.awaitUntil { pm.pianoSampler.isLoaded && pm.clickSampler.isLoaded() }
        // The expected click preview: the Sticks buffer capped to one beat of 22050 frames.
        val sticks = SynthEngine.capClickToBeat(pm.clickSampler.getMonoBuffer(ClickType.STICKS)!!, 22050)
        // MusicalKey() is the state's starting key here, since the key is never changed in this
        // test.
        val openChord = pm.pianoSampler.generateChord(MusicalKey(), ChordType.OPEN_VOICING, 3000)
        val before = state.chordWaveform
        rule.onNodeWithText("Open Voicing").performClick()
        awaitPreview(openChord)
        TestAudio.awaitUntil(10_000) { !state.chordWaveform.contentEquals(before) }
        rule.onNodeWithText("Sticks").performClick()
        awaitPreview(sticks)
        assertEquals(ChordType.OPEN_VOICING to ClickType.STICKS, state.chordType to state.clickType)
        // Tapping a track label replays the preview of the current chord or click, without
        // changing any choice.
        rule.onNodeWithText("Chord").performClick()
        awaitPreview(openChord)
        rule.onNodeWithText("Click").performClick()
        awaitPreview(sticks)
    }

    @Test
    fun clickTrackTapOpensVelocitiesThatShapeTheIntro() {
        skipTutorial()
        val label = bounds("Click")
        // A tap 200 px right of the Click label lands on the click track and opens the velocity
        // dialog.
        rule.onRoot().performTouchInput { click(Offset(label.right + 200f, label.center.y)) }
        rule.onNodeWithText("Click Velocities").assertExists()
        val dialog = rule.onNode(isDialog())
        val origin = dialog.fetchSemanticsNode().boundsInRoot.topLeft
        // A slider's 140 dp track ends 6 dp above its number; its top is velocity 1, its bottom 0.
        fun top(beat: String) = bounds(beat, hasAnyAncestor(isDialog())).let { Offset(it.center.x, it.top - 146 * dp) } - origin
        // A tap 35 dp into the 140 dp track sets beat 2 to 1 − 35/140 = 0.75.
        dialog.performTouchInput { click(top("2") + Offset(0f, 35 * dp)) }
        // Dragging beat 4 from mid-track to 60 dp past its bottom pins it at 0. Beats 1 and 3 keep
        // their 4/4 defaults of 1 and 0.6.
        dialog.performTouchInput { swipe(top("4") + Offset(0f, 70 * dp), top("4") + Offset(0f, 200 * dp), 200) }
        rule.waitForIdle()
        assertArrayEquals(floatArrayOf(1f, 0.75f, 0.6f, 0f), state.clickVelocities.toFloatArray(), 0.01f)

        // Clears the previews recorded so far, so only the playback's writes are left.
        written.clear()
        rule.onNodeWithText("Play").performClick()
        TestAudio.awaitUntil { !state.isPlaying } // play() set it at once
        // 20 ms of silence, then 4 beats of 22050 frames at 120 BPM (the chord rings into beat 2).
        val intro = mono(written.toList()).copyOfRange(882, 882 + 4 * 22050)
        // The largest absolute sample in 0-based beat n, taken from 500 frames past its start up
        // to the next beat.
        fun peak(beat: Int) = (beat * 22050 + 500 until (beat + 1) * 22050).maxOf { abs(intro[it].toInt()) }
        // Click loudness scales with velocity: beat 2 over beat 3 is 0.75 / 0.6 = 1.25.
        assertEquals(0.75f / 0.6f, peak(1).toFloat() / peak(2), 0.01f)
        // A velocity of 0 leaves beat 4 fully silent.
        assertEquals(0, peak(3))
    }

    @Test
    fun mixerSlidersSetTheirChannels() {
        skipTutorial()
        rule.onNodeWithText("Mixer").performClick()
        // Every node that has a SetProgress action, in on-screen order.
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SetProgress)) // Song, Click, Chord
        listOf(0.3f, 0.5f, 0.1f).forEachIndexed { i, v -> sliders[i].performSemanticsAction(SetProgress) { it(v) } }
        assertEquals(Triple(0.3f, 0.5f, 0.1f), Triple(state.songSlider, state.clickSlider, state.chordSlider))
    }

    @Test
    fun tutorialSpotlightsEachControlAndDonePersists() {
        // A text inside each spotlighted control: lit in the spotlight, dimmed by the scrim.
        val probes = listOf("— Tap to load song —", "KEY", "TEMPO", "CHORD", "Song")
        for (i in TUTORIAL_STEPS.indices) {
            rule.onNodeWithText(TUTORIAL_STEPS[i].text).assertExists()
            rule.waitForIdle()
            val view = rule.activity.window.decorView
            val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
            if (i == 0) probes.forEach { assertFalse(it, lit(shot, it)) }
            // Step i lights the control named in probes[i − 1], and the one before it is dimmed
            // again, so step 1 lights the song prompt.
            if (i > 0) assertTrue(probes[i - 1], lit(shot, probes[i - 1]))
            if (i > 1) assertFalse(probes[i - 2], lit(shot, probes[i - 2]))
            // The last step's button reads "Done" instead of "Next".
            rule.onNodeWithText(if (i == TUTORIAL_STEPS.lastIndex) "Done" else "Next").performClick()
        }
        val prefs = rule.activity.getSharedPreferences("tutorial", Context.MODE_PRIVATE)
        // Finishing the tutorial stores done = true in the "tutorial" preferences.
        assertTrue(prefs.getBoolean("done", false))
        // Restarting the tutorial shows its first step again and removes the stored key.
        rule.onNodeWithText("TUTORIAL").performClick()
        rule.onNodeWithText(TUTORIAL_STEPS[0].text).assertExists()
        assertFalse(prefs.contains("done"))
    }

    private fun skipTutorial() = rule.onNodeWithText("Skip all").performClick()

    /**
     * By default any node matches. The unmerged tree lets it find a text inside a merged button.
     */
    private fun bounds(text: String, and: SemanticsMatcher = SemanticsMatcher("any") { true }) =
        rule.onNode(hasText(text) and and, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot

    private fun loadSong() {
        // Marking the disclaimer as done keeps its dialog from covering the controls after the
        // load.
        rule.activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putBoolean("detection_disclaimer_done", true).apply()
        TestAudio.loadSongFromHeader(rule, "song.wav", TestAudio.clickTrack(120.0, 8.0), 1)
    }

    // Left channel of 16-bit stereo PCM.
    private fun mono(chunks: List<ShortArray>): ShortArray {
        // reduce needs at least one chunk; on an empty list it throws.
        val all = chunks.reduce(ShortArray::plus)
        // Even indices of interleaved stereo are the left channel.
        return ShortArray(all.size / 2) { all[it * 2] }
    }

    // Waits until the last write (a preview writes its sound in one go) played [pcm].
    private fun awaitPreview(pcm: ShortArray) = TestAudio.awaitUntil(10_000) {
        written.lastOrNull()?.let { mono(listOf(it)).contentEquals(pcm) } == true
    }

    // Lit: a pixel of the text is bright, or see-through (the host's software drawing lets the
    // spotlight's cut go through the whole window).
    private fun lit(shot: Bitmap, text: String): Boolean {
        val r = bounds(text)
        return (r.left.toInt() until r.right.toInt()).any { x ->
            (r.top.toInt() until r.bottom.toInt()).any { y ->
                val p = shot.getPixel(x, y)
                // A pixel counts as lit if its alpha is below 255 or the mean of its red, green
                // and blue is above 70.
                p ushr 24 < 255 || ((p shr 16 and 255) + (p shr 8 and 255) + (p and 255)) / 3 > 70
            }
        }
    }
}
