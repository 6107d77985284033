/*
 * Checks the first-launch flow on the real MainActivity. The main screen's controls show together
 * with the first tutorial card. "Skip all" hides the card and stores a done flag in the "tutorial"
 * SharedPreferences, and a recreated activity reads that flag and shows only the TUTORIAL button.
 * Along the way it draws the decor view into a bitmap and writes it as a PNG. This needs native
 * graphics mode.
 */
package com.example.introclickchord

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

// Job 1: the app starts as MainActivity and shows the main screen, with the tutorial on a first launch.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val firstCard = "Count-In adds a click and chord intro"

    @Test
    fun firstLaunchShowsMainScreenAndTutorial_skipAllEndsItForGood() {
        // This placeholder shows that no song is loaded yet.
        rule.onNodeWithText("— Tap to load song —").assertExists()
        for (text in listOf("KEY", "TEMPO", "«", "»", "Song", "Click", "Chord", "CHORD", "CLICK", "Play", "Export")) {
            rule.onNodeWithText(text).assertExists()
        }
        // substring matching, because the card's text continues past firstCard.
        rule.onNodeWithText(firstCard, substring = true).assertExists()

        rule.onNodeWithText("Skip all").performClick()
        rule.onNodeWithText(firstCard, substring = true).assertDoesNotExist()
        saveScreenshot("main-screen.png")
        // The tutorial's state lives under key "done" in the "tutorial" preferences file. That is
        // what makes the skip last beyond this launch.
        val prefs = rule.activity.getSharedPreferences("tutorial", Context.MODE_PRIVATE)
        assertTrue(prefs.getBoolean("done", false))

        // A new launch reads the flag again and shows no tutorial card, only the TUTORIAL button.
        rule.activityRule.scenario.recreate()
        // The recreated activity shows the same empty main screen.
        rule.onNodeWithText("— Tap to load song —").assertExists()
        rule.onNodeWithText(firstCard, substring = true).assertDoesNotExist()
        rule.onNodeWithText("TUTORIAL").assertExists()
    }

    // The README's start command runs this class; the picture of the screen goes to target/.
    private fun saveScreenshot(name: String) {
        // Waits until Compose is idle so the view has been laid out and drawn at its final size.
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        // A bitmap as large as the window's decor view. The @Config qualifiers set that size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // A relative path, resolved against the test process's working directory.
        val file = File("target", name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // An empty file would mean compress wrote nothing.
        assertFalse(file.length() == 0L)
    }
}
