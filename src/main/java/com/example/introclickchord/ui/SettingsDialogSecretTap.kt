/*
 * Detects a quick burst of taps as a hidden trigger, keeping the count and the start of the window
 * in caller-supplied MutableState.
 */
package com.example.introclickchord.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableState

/**
 * Makes the tap handler a function object, so it can be passed where a () -> Unit click callback
 * is expected.
 */
private class SettingsDialogSecretTap(
    private val onSecretToggle: () -> Unit,
    private val tapCount: MutableState<Int>,
    private val firstTapTime: MutableState<Long>,
) : () -> Unit {
    override operator fun invoke() {
        settingsDialogOnSecretTap(onSecretToggle, tapCount, firstTapTime)
    }
}

// Counts taps that come within 2 s of the first; the seventh calls onSecretToggle.
private fun settingsDialogOnSecretTap(
    onSecretToggle: () -> Unit,
    tapCount: MutableState<Int>,
    firstTapTime: MutableState<Long>,
) {
    val now = SystemClock.uptimeMillis()
    // The window is measured from the first tap: with taps at 0, 500 and 2600 ms, the third starts
    // a new count at 1.
    if (now - firstTapTime.value > 2000L) {
        firstTapTime.value = now
        tapCount.value = 0
    }
    tapCount.value += 1
    if (tapCount.value >= 7) {
        tapCount.value = 0
        onSecretToggle()
    }
}
