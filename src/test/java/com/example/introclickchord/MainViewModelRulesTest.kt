/*
 * Checks MainViewModel's rules without any UI: tap tempo over a window of recent taps, tempo
 * clamping with double-or-halve, the relative major/minor toggle, and per-beat click velocities
 * across metre changes. Each test gets a fresh view model, and `state` reads its current value on
 * every access. Taps are timed by idling Robolectric's paused main looper, so the gap between taps
 * is exactly the time the test asks for.
 */
package com.example.introclickchord

import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.example.introclickchord.model.MusicalKey
import com.example.introclickchord.model.TimeSignature
import com.example.introclickchord.viewmodel.MainViewModel
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The rules under the tempo, key and velocity controls.
@RunWith(RobolectricTestRunner::class)
class MainViewModelRulesTest {
    private val vm = MainViewModel(ApplicationProvider.getApplicationContext())
    private val state get() = vm.state.value

    /**
     * Advances the main looper's clock by ms before the tap. Taps are therefore ms apart on that
     * clock, and no real time passes.
     */
    private fun tapAfter(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        vm.onTapTempo()
    }

    @Test
    fun tapTempoAveragesTheLastThreeSecondsOfTaps() {
        tapAfter(0); tapAfter(500); tapAfter(600)
        // The taps at 500 and 600 ms give intervals of 500 and 600, a mean of 550 ms. 60000 / 550
        // = 109.09 BPM.
        assertEquals(109.1f, state.tempo) // mean interval 550 ms, rounded to one decimal
        tapAfter(3100) // the earlier taps are over 3 s old: a lone tap keeps the tempo
        assertEquals(109.1f, state.tempo)
        // Only the tap at 3100 is still in the window, so the gap is 400 ms and the tempo is 60000
        // / 400 = 150 BPM.
        tapAfter(400)
        assertEquals(150f, state.tempo)
        tapAfter(3000) // a tap 3 s later still counts: 20 BPM, clamped to 30
        assertEquals(30f, state.tempo)
    }

    @Test
    fun setAndDoubleOrHalveTempoStayInRange() {
        // Setting a tempo clamps it to the 30..300 range.
        for ((set, expected) in listOf(29f to 30f, 301f to 300f)) {
            vm.setTempo(set)
            assertEquals(expected, state.tempo)
        }
        // Doubling up to 220 BPM, halving above that.
        for ((start, next) in listOf(300f to 150f, 110f to 220f, 220f to 110f, 111f to 55.5f, 30f to 60f)) {
            vm.setTempo(start)
            // For example, 110 doubles to 220, while 111 would pass 220 and so halves to 55.5. 300
            // halves to 150, and 30 doubles to 60.
            vm.modifyTempo()
            assertEquals("from $start", next, state.tempo)
        }
    }

    @Test
    fun majorMinorGoesToTheRelativeKeyAroundTheOctave() {
        // Semitone 0 is C and 9 is A, as the pairs below show.
        fun key(semitone: Int, minor: Boolean) = MusicalKey.fromSemitone(semitone, minor)
        // C -> Am, Am -> C, B -> G#m, A#m -> C#
        for ((from, to) in listOf(key(0, false) to key(9, true), key(9, true) to key(0, false),
                key(11, false) to key(8, true), key(10, true) to key(1, false))) {
            // Each pair expects a 3-semitone step, wrapping around the octave. B (11) goes down to
            // 8 as a minor key, and A# minor (10) goes up to 13, which wraps to 1.
            vm.setKey(from)
            vm.toggleParallel()
            assertEquals(to, state.key)
        }
    }

    @Test
    fun metreChangeKeepsEachBeatsVelocity() {
        vm.setClickVelocity(1, 0.3f)
        vm.setClickVelocity(0, 1.5f) // clamped to 1
        vm.setClickVelocity(4, 0.1f) // no fifth beat in 4/4: ignored
        // The velocity list always has beatsPerMeasure entries. 6/8 keeps beats 0 and 1 and puts
        // 0.6 on the other four, and 2/4 cuts the list to its first two beats.
        vm.setTimeSignature(TimeSignature.SIX_EIGHT)
        assertEquals(listOf(1f, 0.3f, 0.6f, 0.6f, 0.6f, 0.6f), state.clickVelocities)
        vm.setTimeSignature(TimeSignature.TWO_FOUR)
        assertEquals(listOf(1f, 0.3f), state.clickVelocities)
        vm.setTimeSignature(TimeSignature.FOUR_FOUR)
        assertEquals(listOf(1f, 0.3f, 0.6f, 0.6f), state.clickVelocities)
    }
}
