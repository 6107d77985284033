/*
 * Checks the user click slots from start to finish on a manually launched MainActivity. Picking a
 * file into an empty slot copies it to files/user_clicks/slot_i and opens a name dialog. Saving
 * stores the name as slot_i_name in the "user_clicks" preferences, with "Custom" when the name is
 * blank, and Cancel leaves the slot empty. On a new start, only slots that have both a name and a
 * file come back. A chosen slot's sound is used for the preview and for the click in the played
 * intro. Audio is checked through the AudioTrack writes it produces.
 */
package com.example.introclickchord

import android.content.Context
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.introclickchord.viewmodel.MainViewModel
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

// Job 11: an empty user slot takes a picked audio file under a name; filled slots come back on a
// new start, and the chosen user click is what the preview and the played intro sound.
// w320dp: wider windows make a Compose dialog with a text field never idle under Robolectric
// (robolectric/robolectric#8460), and the slot name dialog has one.
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp-xhdpi")
class UserClickSlotTest {
    /**
     * An empty rule, because start() launches the activity through ActivityScenario and closeApp
     * closes it.
     */
    @get:Rule val rule = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Context>()
    private val prefs get() = app.getSharedPreferences("user_clicks", Context.MODE_PRIVATE)
    /**
     * 0.05 s at 60 BPM holds one tick: 1323 frames of tone, then 882 frames of silence, 2205 mono
     * frames in all.
     */
    private val tick = TestAudio.clickTrack(bpm = 60.0, seconds = 0.05)
    /**
     * Where the app keeps a slot's copied audio. Slot 0 is the first slot.
     */
    private fun slotFile(i: Int) = File(app.filesDir, "user_clicks/slot_$i")

    @Test
    fun emptySlotImportsPickedFileUnderItsName_cancelLeavesItEmpty_blankNameSavesAsCustom() {
        val (activity, vm) = start()
        val picked = TestAudio.writeWav(File(app.cacheDir, "tick.wav"), tick, 1)
        // Decoding is registered for the slot's file rather than the picked file, so the tick only
        // plays if the app reads its own copy.
        TestAudio.hostDecodes(app, Uri.fromFile(slotFile(0)), tick, 1)
        pickInto(activity, picked)
        rule.onNode(hasSetTextAction()).performTextInput("Tick")
        rule.onNodeWithText("Save").performClick()
        TestAudio.awaitUntil { vm.state.value.userClickSlots[0].uri != null }
        // The slot file is a byte-for-byte copy of the picked file.
        assertArrayEquals(File(picked.path!!).readBytes(), slotFile(0).readBytes())
        assertEquals("Tick", prefs.getString("slot_0_name", null))

        // Chosen by its name, the imported sound is the click preview.
        val writes = TestAudio.recordTrackWrites()
        // The slot list may sit below the fold, so the test scrolls before tapping.
        rule.onNodeWithText("Tick").performScrollTo().performClick()
        TestAudio.awaitUntil(5_000) { writes.isNotEmpty() }
        // The preview plays the whole tick, padding included, on both channels.
        assertArrayEquals(TestAudio.stereo(tick), writes[0])

        // The next empty slot: Cancel keeps it empty; Save with no name saves it as "Custom".
        pickInto(activity, picked)
        rule.onNodeWithText("Cancel").performClick()
        // The name dialog has closed.
        rule.onNodeWithText("Slot name").assertDoesNotExist()
        // Slot 0 is now full, so this pick went to slot 1, and Cancel left it without a uri or
        // file.
        assertNull(vm.state.value.userClickSlots[1].uri)
        assertFalse(slotFile(1).exists())
        pickInto(activity, picked)
        rule.onNodeWithText("Save").performClick()
        TestAudio.awaitUntil { vm.state.value.userClickSlots[1].uri != null }
        // With no name typed, Save stores the default name.
        assertEquals("Custom", prefs.getString("slot_1_name", null))
        rule.onNodeWithText("Custom").assertExists()
    }

    @Test
    fun savedSlotsComeBackOnNewStart_andTheRestoredClickPlaysInTheIntro() {
        // Slot 1 gets both a file and a name before launch, so it should come back on start.
        TestAudio.writeWav(slotFile(1), tick, 1)
        TestAudio.hostDecodes(app, Uri.fromFile(slotFile(1)), tick, 1)
        // Slot 2 has a name but lost its file, so it stays empty.
        prefs.edit().putString("slot_1_name", "Woodblock").putString("slot_2_name", "Lost").commit()
        val (_, vm) = start()
        // Restored slots report their file's absolute path as uri. Slot 0 has no name or file, and
        // slot 2 has no file, so both are null.
        assertEquals(listOf(null, slotFile(1).absolutePath, null), vm.state.value.userClickSlots.map { it.uri })
        // The empty slot 0 still offers import.
        rule.onNodeWithText("+ Custom").assertExists()
        rule.onNodeWithText("Lost").assertDoesNotExist()

        // Chosen, the restored sound is the click preview, then the click of the played intro.
        val writes = TestAudio.recordTrackWrites()
        rule.onNodeWithText("Woodblock").performScrollTo().performClick()
        TestAudio.awaitUntil(5_000) { writes.isNotEmpty() }
        assertArrayEquals(TestAudio.stereo(tick), writes[0])
        // Drops the preview's write so that only the played stream is collected.
        writes.clear()
        rule.onNodeWithText("Play").performClick()
        TestAudio.awaitUntil { !vm.state.value.isPlaying }
        // The stream: 20 ms of stereo silence, then the intro. Beat 3 holds only the click, at
        // that beat's velocity.
        val stream = writes.reduce { a, b -> a + b }
        val state = vm.state.value
        val beat = (44100 * 60.0 / state.tempo).toInt()
        // The expected third beat: the first tick.size frames are the tick scaled by beat 3's
        // velocity and truncated to shorts, and the rest is silence, with no chord.
        val third = ShortArray(beat) { i -> if (i < tick.size) (tick[i] * state.clickVelocities[2]).toInt().toShort() else 0 }
        // Start of beat 3 in shorts: 882 frames of 20 ms pre-roll × 2 channels, plus two beats × 2
        // channels.
        val from = 44100 / 50 * 2 + 2 * beat * 2
        assertArrayEquals(TestAudio.stereo(third), stream.copyOfRange(from, from + 2 * beat))
    }

    private var scenario: ActivityScenario<MainActivity>? = null

    /**
     * Closes the launched activity so the next test starts a fresh one.
     */
    @After fun closeApp() { scenario?.close() }

    private fun start(): Pair<MainActivity, MainViewModel> {
        lateinit var activity: MainActivity
        // onActivity runs on the main thread and hands back the launched instance.
        scenario = ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
        // Dismisses the tutorial, which would otherwise cover the controls.
        rule.onNodeWithText("Skip all").performClick()
        return activity to ViewModelProvider(activity)[MainViewModel::class.java]
    }

    // Taps the first empty slot and answers its picker; the slot name dialog opens.
    private fun pickInto(activity: MainActivity, uri: Uri) {
        // "+ Custom" is the import entry of the first empty slot.
        rule.onNodeWithText("+ Custom").performScrollTo().performClick()
        TestAudio.answerPicker(activity, uri)
        // The name dialog opened, which shows the picker's result reached the app.
        rule.onNodeWithText("Slot name").assertExists()
    }
}
