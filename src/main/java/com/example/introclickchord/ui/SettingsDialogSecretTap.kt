package com.example.introclickchord.ui

import androidx.compose.runtime.MutableState

/**
 * Callable holder: each invoke forwards the same three captured values to
 * settingsDialogOnSecretTap.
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
