package com.example.introclickchord.ui

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Log
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.unit.dp
import com.example.introclickchord.viewmodel.MainViewModel

private fun finishTutorial(prefs: SharedPreferences, tutorialStepState: MutableState<Int>) {
    // apply() writes the flag asynchronously. The step is reset right away without waiting for the
    // write.
    prefs.edit().putBoolean("done", true).apply()
    tutorialStepState.value = -1
}

// ── Layout ───────────────────────────────────────────────────────────────────

@Composable
private fun BoxWithConstraintsScope.mainScreenContent(
    rf: Rect,
    prefs: SharedPreferences,
    pickMp3Launcher: ManagedActivityResultLauncher<*, *>,
    model: MainViewModel,
    pickWavLauncher: ManagedActivityResultLauncher<*, *>,
    bpm: State<*>,
    context: Context,
    tutorialPrefs: SharedPreferences,
    saveMp3Launcher: ManagedActivityResultLauncher<*, *>,
    saveWavLauncher: ManagedActivityResultLauncher<*, *>,
    settings: SnapshotStateMap<*, *>,
    pickedUri: MutableState<Uri>,
    pickedName: MutableState<String>,
    customSpeedPct: MutableState<Int>,
    customPreOffsetMs: MutableState<Int>,
    exportMp3Again: MutableState<Boolean>,
    exportWavAgain: MutableState<Boolean>,
    tutorialStep: MutableState<Int>,
    tutorialState: MutableState<Int>,
    tutorialAutoAdvanced: MutableState<Boolean>,
    canonAutoAdvanced: MutableState<Boolean>,
    restoreStack: MutableState<List<Map<String, Any>>>,
    auditioned: MutableState<Boolean>,
    selectedSongIdx: MutableState<Int>,
    anchorCoords: MutableState<LayoutCoordinates?>,
) {
    // Extra spacing that grows with the height above 550dp, kept between 0dp and 20dp.
    val spread = ((maxHeight - 550.dp) / 30f).coerceIn(0.dp, 20.dp)
    // Square button size: 30% of the height, at least 150dp.
    val squareSz = (maxHeight * 0.3f).coerceAtLeast(150.dp)
    // Button scale: 1.0 on narrow windows, otherwise derived from the remaining height.
    val btnScale = if (maxWidth >= 550.dp)
                       ((maxHeight - squareSz - 200.dp) / 300.dp).coerceIn(0.65f, 2.0f)
                   else 1.0f
    // Only enlargement counts. At 900dp tall and wide, squareSz is 270dp, btnScale is
    // (900-270-200)/300 ≈ 1.43 and widthDelta ≈ 0.43. A scale below 1.0 gives 0.
    val widthDelta = (btnScale - 1f).coerceAtLeast(0f)
    // Descendants read btnScale through localBtnScale rather than as a parameter.
    CompositionLocalProvider(localBtnScale provides btnScale) {
        MainScreenInner(rf, prefs, pickMp3Launcher, widthDelta, spread, model, pickWavLauncher, bpm, context,
            tutorialPrefs, saveMp3Launcher, saveWavLauncher, settings, pickedUri, pickedName, customSpeedPct,
            customPreOffsetMs, exportMp3Again, exportWavAgain, tutorialStep, tutorialState, tutorialAutoAdvanced,
            canonAutoAdvanced, restoreStack, auditioned, selectedSongIdx, anchorCoords)
    }
}

// ── File picker and export callbacks ─────────────────────────────────────────

private fun onSongPicked(
    selectedSongIdx: MutableState<Int>,
    pickedUri: MutableState<Uri>,
    pickedName: MutableState<String>,
    uri: Uri?
) {
    // A null URI from a cancelled picker, or no selected song slot (negative index), leaves the
    // current pick unchanged.
    if (uri != null && selectedSongIdx.value >= 0) {
        pickedUri.value = uri
        // Any earlier name is cleared so it is never shown alongside a different URI.
        pickedName.value = ""
    }
}

private fun loadSongFromUri(
    context: Context,
    model: MainViewModel,
    uri: Uri?
) {
    if (uri == null) return
    val cr = context.contentResolver
    // The name comes from the provider's display name, then the URI's last path segment, then
    // "Song". The fallbacks also cover a null cursor.
    val name = cr.query(uri, null, null, null, null)?.use { c ->
        val ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        c.moveToFirst()
        if (ni >= 0) c.getString(ni) else uri.lastPathSegment ?: "Song"
    } ?: uri.lastPathSegment ?: "Song"
    model.loadSong(uri, name)
}

private fun exportMp3To(
    context: Context,
    model: MainViewModel,
    exportView: MutableState<Int>,
    uri: Uri?
) {
    if (uri == null) return
    try {
        // A null stream from the resolver skips the export without logging. This function never
        // closes the stream itself.
        context.contentResolver.openOutputStream(uri)?.let {
            model.exportMp3(it, exportView.value)
        }
    } catch (e: Exception) {
        Log.e("ICC", "MP3 export: could not open output stream: ${e.message}", e)
    }
}

private fun exportWavTo(
    context: Context,
    model: MainViewModel,
    uri: Uri?
) {
    if (uri == null) return
    try {
        context.contentResolver.openOutputStream(uri)?.let {
            model.exportWav(it)
        }
    } catch (e: Exception) {
        Log.e("ICC", "Export: could not open output stream: ${e.message}", e)
    }
}
